/*
 * Holds a proof-of-work task (salt, suffix, hash limit and pool size) and converts it to and from
 * bytes. META_BODY writes and reads the four fields in a fixed order. META only delegates to it,
 * and it wraps any other exception as a SecurityConnectionDropException with a "Hierarchy error"
 * prefix. The constructor rejects null strings, so equals, hashCode and toAString always work on
 * non-null salt and suffix values.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

/**
 * The proof-of-work task a registration server gives a client: the client finds poolSize passwords
 * whose bcrypt hash of salt and suffix stays under maxHashVal (WorkProofUtil.generateProofOfWorkPool).
 * It carries no type tag, so the wire form is only the fields back to back.
 */
public class WorkProofDTO  implements  ToString  {

    /**
     * Codec for the fields alone: both strings go through FastMeta.META_STRING, then maxHashVal is
     * written as an int and poolSize as a byte.
     */
    public static final FastMetaType<WorkProofDTO> META_BODY
            = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext context, WorkProofDTO obj, DataOut out) {

            // Write order is salt, suffix, maxHashVal, poolSize; deserialize reads in this order.
            FastMeta.META_STRING.serialize(context,obj.salt,out);
            FastMeta.META_STRING.serialize(context,obj.suffix,out);
            out.writeInt(obj.maxHashVal);
            // poolSize travels as one signed byte, so only values from -128 to 127 can be sent.
            out.writeByte(obj.poolSize);

        }

        @Override
        public WorkProofDTO deserialize(MetaContext context, DataIn in) {
            try{

                java.lang.String salt = FastMeta.META_STRING.deserialize(context,in);
                java.lang.String suffix = FastMeta.META_STRING.deserialize(context,in);
                int maxHashVal = in.readInt();
                byte poolSize = in.readByte();

                // If META_STRING yields null, the constructor's check throws, and the catch below
                // turns that into a SecurityConnectionDropException.
                return new WorkProofDTO(salt,suffix,maxHashVal,poolSize);
            }
            catch(Exception e){
                // Any failure while reading, such as a stream that ends early, is rethrown as a
                // SecurityConnectionDropException whose message starts with "Body error: ".
                throw new SecurityConnectionDropException( "Body error: "+e.getMessage());
            }
        }
    };

    public static final FastMetaType<WorkProofDTO> META
            = new FastMetaType<WorkProofDTO>() {

        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, WorkProofDTO obj, DataOut out) {
            META_BODY.serialize(context,obj,out);
        }

        @Override
        public WorkProofDTO deserialize(MetaContext context, DataIn in) {
            try{
                return (WorkProofDTO)META_BODY.deserialize(context, in);
            }
            catch (SecurityConnectionDropException se){
                throw se;
            }
            catch(Exception e){
                throw new SecurityConnectionDropException( "Hierarchy error: "+e.getMessage());
            }
        }
    };


    //fields:

    protected final java.lang.String salt;
    protected final java.lang.String suffix;
    protected final int maxHashVal;
    protected final byte poolSize;



    //getters:

    public java.lang.String getSalt() {
        return salt;
    }
    public java.lang.String getSuffix() {
        return suffix;
    }
    public int getMaxHashVal() {
        return maxHashVal;
    }
    public byte getPoolSize() {
        return poolSize;
    }


    //Constructor:
    public WorkProofDTO(java.lang.String salt , java.lang.String suffix , int maxHashVal , byte poolSize){

        //Checks:
        if(salt == null) throw new NullPointerException("Field 'salt' cannot be null.");
        // Only the strings need checks, because the numeric fields are primitives.
        if(suffix == null) throw new NullPointerException("Field 'suffix' cannot be null.");

        this.salt = salt;
        this.suffix = suffix;
        this.maxHashVal = maxHashVal;
        this.poolSize = poolSize;
    }

    //equals and hash:

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test also lets subclass instances compare equal by these four fields.
        if (o == null || o instanceof WorkProofDTO == false) return false;
        WorkProofDTO that = (WorkProofDTO) o;
        return  Objects.equals(salt, that.salt) &&

                Objects.equals(suffix, that.suffix) &&

                maxHashVal == that.maxHashVal &&

                poolSize == that.poolSize &&

                true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(
                        salt,

                        suffix,

                        maxHashVal,

                        poolSize);
    }

    //toString:

    @Override
    public String toString(){
        return toString2();
    }

    @Override
    public AString toAString(final AString sb0) {
        // Appends to the caller's builder and returns that same builder, so calls can be chained.
        AString sb = sb0;
        sb.add("WorkProofDTO(");

        //fields
        sb.add("salt:");sb.add(this.salt);sb.add(", ");
        sb.add("suffix:");sb.add(this.suffix);sb.add(", ");
        sb.add("maxHashVal:");sb.add(this.maxHashVal);sb.add(", ");
        // The last field has no trailing separator before the closing parenthesis.
        sb.add("poolSize:");sb.add(this.poolSize);

        sb.add(')');
        return sb;
    }

}
