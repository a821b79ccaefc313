/*
 * Concrete work-proof configuration carrying a BCrypt cost, a pool size and a maximum hash value,
 * plus their binary form. META_BODY writes the three fields in a fixed order with no type tag.
 * WorkProofConfig.META puts this class's type id in front when the abstract type is serialized,
 * while META here wraps META_BODY for callers that already know the concrete type. The constructor
 * accepts any byte and int values without range checks.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class WorkProofBCrypt extends WorkProofConfig implements ToString, FastMetaHierarchyType
{
    /**
     * Id 1 is the tag WorkProofConfig.META writes before this body and switches on when reading.
     */
    public int getAetherTypeId(){ return 1; }
    /* Fields */
    protected final byte costBCrypt;
    /**
     * Both byte fields are signed, so stored values lie in -128..127 and a written 200 would read
     * back as -56.
     */
    protected final byte poolSize;
    protected final int maxHashVal;
    /* Constructors */

    /**
     * Construct WorkProofBCrypt. Fields order is [costBCrypt poolSize maxHashVal].
     * @param costBCrypt of type byte
     * @param poolSize of type byte
     * @param maxHashVal of type int
     */
    public WorkProofBCrypt(byte costBCrypt, byte poolSize, int maxHashVal) {
        super( );
        this.costBCrypt = costBCrypt;
        this.poolSize = poolSize;
        this.maxHashVal = maxHashVal;
    }

    /* Getters */

    /**
     * Getter for field costBCrypt
     * @return byte
     */
    public byte getCostBCrypt() {
        return costBCrypt;
    }

    /**
     * Getter for field poolSize
     * @return byte
     */
    public byte getPoolSize() {
        return poolSize;
    }

    /**
     * Getter for field maxHashVal
     * @return int
     */
    public int getMaxHashVal() {
        return maxHashVal;
    }


    /* Serialization metadata */

    /**
     * Metadata for payload-only (de)serialization in WorkProofBCrypt
     */
    public static final FastMetaType<WorkProofBCrypt> META_BODY = new FastMetaType<WorkProofBCrypt>() {
        @Override
        public void serialize(MetaContext ctx, WorkProofBCrypt obj, DataOut out) {
            // Field order here must match the read order in deserialize: cost, pool size, then the
            // int.
            out.writeByte(obj.costBCrypt);
            out.writeByte(obj.poolSize);
            out.writeInt(obj.maxHashVal);
        }

        @Override
        public WorkProofBCrypt deserialize(MetaContext ctx, DataIn in) {
            try {
                // Reads in the same order serialize writes, with no tag byte, since any tag was
                // consumed by the caller.
                byte costBCrypt = in.readByte();
                byte poolSize = in.readByte();
                int maxHashVal = in.readInt();

                return new WorkProofBCrypt(costBCrypt, poolSize, maxHashVal);
            } catch (Exception e){
                // Any read failure becomes a SecurityConnectionDropException carrying only the
                // message.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };

    /**
     * Metadata for WorkProofBCrypt
     */
    public static final FastMetaType<WorkProofBCrypt> META = new FastMetaType<WorkProofBCrypt>() {
        @Override
        public void serialize(MetaContext ctx, WorkProofBCrypt obj, DataOut out) {
            META_BODY.serialize(ctx, obj, out);
        }

        @Override
        public WorkProofBCrypt deserialize(MetaContext ctx, DataIn in) {
            try {
                return META_BODY.deserialize(ctx, in);
            }
            catch (SecurityConnectionDropException se){
                // Errors already converted by META_BODY are rethrown as is rather than wrapped a
                // second time.
                throw se;
            }
            catch (Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }
    };

    /* java internal */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof WorkProofBCrypt)) return false;
        WorkProofBCrypt that = (WorkProofBCrypt) o;
        // Objects.equals boxes the primitives, which gives the same result as comparing them with
        // ==.
        return super.equals(o) && Objects.equals(this.costBCrypt, that.costBCrypt) && Objects.equals(this.poolSize, that.poolSize) && Objects.equals(this.maxHashVal, that.maxHashVal);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, together with the superclass hash.
        return Objects.hash( super.hashCode(), costBCrypt, poolSize, maxHashVal);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("WorkProofBCrypt(");
        sb.add("costBCrypt:") .add(costBCrypt) .add(", ");
        sb.add("poolSize:") .add(poolSize) .add(", ");
        sb.add("maxHashVal:") .add(maxHashVal) .add(')');
        return sb;
    }
}
