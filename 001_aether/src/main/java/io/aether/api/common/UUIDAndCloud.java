/*
 * Holds an immutable pairing of a UUID with a Cloud and converts it to and from a binary form.
 * META_BODY writes the uid and then the cloud, reads them back in that order and builds the object
 * through the constructor. META delegates to META_BODY, lets SecurityConnectionDropException pass
 * through and wraps any other failure in one. Equality and hashing use both fields, and the text
 * form comes from toAString.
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
import java.util.UUID;

public class UUIDAndCloud  implements  ToString  {

    public static final FastMetaType<UUIDAndCloud> META_BODY
            = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext context, UUIDAndCloud obj, DataOut out) {

            // This write order must match the read order in deserialize, or the fields would be
            // read from the wrong bytes.
            FastMeta.META_UUID.serialize(context,obj.uid,out);
            Cloud.META.serialize(context,obj.cloud,out);

        }

        @Override
        public UUIDAndCloud deserialize(MetaContext context, DataIn in) {
            try{

                java.util.UUID uid = FastMeta.META_UUID.deserialize(context,in);
                io.aether.api.common.Cloud cloud = Cloud.META.deserialize(context,in);

                return new UUIDAndCloud(uid,cloud);
            }
            catch(Exception e){
                // Any failure while reading, including the constructor's rejection of a null
                // cloud, becomes a SecurityConnectionDropException prefixed "Body error".
                throw new SecurityConnectionDropException( "Body error: "+e.getMessage());
            }
        }
    };

    public static final FastMetaType<UUIDAndCloud> META
            = new FastMetaType<UUIDAndCloud>() {

        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, UUIDAndCloud obj, DataOut out) {
            META_BODY.serialize(context,obj,out);
        }

        @Override
        public UUIDAndCloud deserialize(MetaContext context, DataIn in) {
            try{
                return (UUIDAndCloud)META_BODY.deserialize(context, in);
            }
            catch (SecurityConnectionDropException se){
                // Rethrown unchanged so an error already wrapped by META_BODY keeps its "Body
                // error" message rather than gaining a second "Hierarchy error" wrap.
                throw se;
            }
            catch(Exception e){
                throw new SecurityConnectionDropException( "Hierarchy error: "+e.getMessage());
            }
        }
    };


    //fields:

    protected final java.util.UUID uid;
    protected final io.aether.api.common.Cloud cloud;



    //getters:

    public java.util.UUID getUid() {
        return uid;
    }
    public io.aether.api.common.Cloud getCloud() {
        return cloud;
    }


    //Constructor:
    public UUIDAndCloud(java.util.UUID uid , io.aether.api.common.Cloud cloud){

        //Checks:
        if(cloud == null) throw new NullPointerException("Field 'cloud' cannot be null.");

        // uid is not checked and may be null; equals and hashCode handle that through Objects.
        this.uid = uid;
        this.cloud = cloud;
    }

    //equals and hash:

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this uses instanceof, a subclass instance with the same fields can compare
        // equal.
        if (o == null || o instanceof UUIDAndCloud == false) return false;
        UUIDAndCloud that = (UUIDAndCloud) o;
        return  Objects.equals(uid, that.uid) &&

                Objects.equals(cloud, that.cloud) &&

                true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                        uid,

                        cloud);
    }

    //toString:

    @Override
    public String toString(){
        return toString2();
    }

    @Override
    public AString toAString(final AString sb0) {
        // Appends to the caller's builder and returns that same builder.
        AString sb = sb0;
        sb.add("UUIDAndCloud(");

        //fields
        sb.add("uid:");sb.add(this.uid);sb.add(", ");
        sb.add("cloud:");sb.add(this.cloud);

        sb.add(')');
        return sb;
    }

}
