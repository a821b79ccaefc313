/*
 * Carries one UUID as a call argument and converts it to and from a binary stream. Both directions
 * hand the UUID to FastMeta.META_UUID, so its wire form is whatever that type defines. META wraps
 * META_BODY, and any read failure reaches the caller as a SecurityConnectionDropException. equals,
 * hashCode and the text form depend only on the uid.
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

public class ServerApiByUidClientSendParentArguments implements ToString {

    /**
     * The body is just the UUID as FastMeta.META_UUID writes it, with nothing added before or
     * after.
     */
    public static final FastMetaType<ServerApiByUidClientSendParentArguments> META_BODY = new FastMetaType<ServerApiByUidClientSendParentArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendParentArguments obj, DataOut out) {
            // No null check is made here; what happens with a null uid is up to
            // FastMeta.META_UUID.
            FastMeta.META_UUID.serialize(context, obj.uid, out);
        }

        @Override
        public ServerApiByUidClientSendParentArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                // The decoded UUID goes to the constructor unchecked, since the constructor itself
                // accepts any value, null included.
                return new ServerApiByUidClientSendParentArguments(uid);
            } catch (Exception e) {
                // A failure in the UUID read becomes a connection drop with "Body error: " in
                // front of the cause's message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerApiByUidClientSendParentArguments> META = new FastMetaType<ServerApiByUidClientSendParentArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendParentArguments obj, DataOut out) {
            // META writes the same bytes as META_BODY, so data written by either can be read by
            // both.
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidClientSendParentArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Passed through unchanged so the body's message is not wrapped a second time.
                throw se;
            } catch (Exception e) {
                // Any other exception type gets the "Hierarchy error: " prefix.
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * May be null, because the constructor stores whatever it is given.
     */
    protected final UUID uid;

    public ServerApiByUidClientSendParentArguments(
            UUID uid
    ) {
        this.uid = uid;
    }

    public UUID getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets subclass instances with an equal uid compare equal.
        if (o == null || !(o instanceof ServerApiByUidClientSendParentArguments)) return false;
        ServerApiByUidClientSendParentArguments that = (ServerApiByUidClientSendParentArguments) o;
        return Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        // Same single field as equals, so equal instances share a hash; Objects.hash also
        // tolerates a null uid.
        return Objects.hash(uid);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendParentArguments(");
        sb.add("uid:"); sb.add(uid); sb.add(')');
        return sb;
    }

}
