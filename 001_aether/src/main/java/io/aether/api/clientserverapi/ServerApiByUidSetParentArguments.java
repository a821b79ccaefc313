/*
 * Carries one UUID and converts it to and from a stream, using FastMeta.META_UUID for the UUID
 * itself. META is the entry point and hands both directions to META_BODY. A read failure becomes a
 * SecurityConnectionDropException: inside the body it is tagged as a body error, and META wraps
 * any other exception as a hierarchy error. Equality and hashing use the UUID alone.
 */
package io.aether.api.clientserverapi;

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

public class ServerApiByUidSetParentArguments implements ToString {

     public static final FastMetaType<ServerApiByUidSetParentArguments> META_BODY = new FastMetaType<ServerApiByUidSetParentArguments>() {
         @Override public void serialize(MetaContext context, ServerApiByUidSetParentArguments obj, DataOut out) {
             // The UUID encoding is left entirely to META_UUID, so the reader below must use the
             // same codec to stay in step.
             FastMeta.META_UUID.serialize(context, obj.uid, out);
         }

         @Override public ServerApiByUidSetParentArguments deserialize(MetaContext context, DataIn in) {
             try {
                 UUID uid = FastMeta.META_UUID.deserialize(context, in);

                 return new ServerApiByUidSetParentArguments(uid);
             } catch (Exception e) {
                 throw new SecurityConnectionDropException("Body error: "+e.getMessage());
             }
         }
     };

     public static final FastMetaType<ServerApiByUidSetParentArguments> META = new FastMetaType<ServerApiByUidSetParentArguments>() {
         @Override public void serialize(MetaContext context, ServerApiByUidSetParentArguments obj, DataOut out) {
             META_BODY.serialize(context, obj, out);
         }

         @Override public ServerApiByUidSetParentArguments deserialize(MetaContext context, DataIn in) {
             try {
                 return META_BODY.deserialize(context, in);
             } catch (SecurityConnectionDropException se) {
                 throw se;
             } catch (Exception e) {
                 throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
             }
         }
     };

    /**
     * The constructor does not check for null, and equals and hashCode both accept null: two
     * instances with null are equal, and they hash to 31.
     */
    protected final UUID uid;

    
    public ServerApiByUidSetParentArguments(UUID uid) {
        this.uid = uid;
    }

    public UUID getUid() { return uid; }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || !(o instanceof ServerApiByUidSetParentArguments)) return false;
        final ServerApiByUidSetParentArguments that = (ServerApiByUidSetParentArguments)o;
        // Objects.equals compares the two UUIDs by value, not by identity.
        return Objects.equals(this.uid, that.uid);
    }

    @Override
    public int hashCode() {
            // With a single element, this gives 31 plus the UUID's own hash code.
            return Objects.hash(
                this.uid
            );
    }

    @Override
    public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidSetParentArguments(");
        
        sb.add("uid:");
        sb.add(this.uid);
        
        sb.add(')');
        return sb;
    }
}
