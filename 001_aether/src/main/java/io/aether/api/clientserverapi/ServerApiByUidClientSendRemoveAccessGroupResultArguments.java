/*
 * Carries the outcome for one group, a group UUID and an ok flag, and converts it to and from a
 * binary stream. META_BODY writes the UUID through FastMeta.META_UUID and then the flag as one
 * byte. Reading takes them back in that order. META wraps META_BODY so that read failures surface
 * as a SecurityConnectionDropException. Equality, hashing and text all use both fields.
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

public class ServerApiByUidClientSendRemoveAccessGroupResultArguments implements ToString {

    /**
     * Field order on the wire is groupId first, then the flag byte; reversing it on either side
     * would misread both values.
     */
    public static final FastMetaType<ServerApiByUidClientSendRemoveAccessGroupResultArguments> META_BODY = new FastMetaType<ServerApiByUidClientSendRemoveAccessGroupResultArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendRemoveAccessGroupResultArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.groupId, out);
            // true is written as 1 and false as 0, so the flag always costs exactly one byte.
            out.writeByte(obj.ok ? 1 : 0);
        }

        @Override
        public ServerApiByUidClientSendRemoveAccessGroupResultArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID groupId = FastMeta.META_UUID.deserialize(context, in);
                // Any byte above zero reads as true, so the 1 and 0 written above come back as
                // true and false.
                boolean ok = in.readByte() > 0;
                return new ServerApiByUidClientSendRemoveAccessGroupResultArguments(groupId, ok);
            } catch (Exception e) {
                // A failure in either read, including a stream that ends before the flag byte,
                // becomes a drop with "Body error: " in front of the message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerApiByUidClientSendRemoveAccessGroupResultArguments> META = new FastMetaType<ServerApiByUidClientSendRemoveAccessGroupResultArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendRemoveAccessGroupResultArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidClientSendRemoveAccessGroupResultArguments deserialize(MetaContext context, DataIn in) {
            try {
                // The outer read adds no bytes of its own and only decides how exceptions are
                // reported.
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Kept unchanged so the body's message is not wrapped again.
                throw se;
            } catch (Exception e) {
                // Other exceptions are reported with the "Hierarchy error: " prefix.
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * Not checked for null; whether a null serializes depends on FastMeta.META_UUID.
     */
    protected final UUID groupId;
    protected final boolean ok;

    public ServerApiByUidClientSendRemoveAccessGroupResultArguments(
            UUID groupId, 
            boolean ok
    ) {
        this.groupId = groupId;
        this.ok = ok;
    }

    public UUID getGroupId() {
        return groupId;
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof means a subclass instance with the same two values also compares equal.
        if (o == null || !(o instanceof ServerApiByUidClientSendRemoveAccessGroupResultArguments)) return false;
        ServerApiByUidClientSendRemoveAccessGroupResultArguments that = (ServerApiByUidClientSendRemoveAccessGroupResultArguments) o;
        // The boolean is boxed for Objects.equals, which still compares the two values, so both
        // fields must match.
        return Objects.equals(groupId, that.groupId) &&
                Objects.equals(ok, that.ok);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal instances give equal hashes.
        return Objects.hash(groupId, ok);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendRemoveAccessGroupResultArguments(");
        sb.add("groupId:"); sb.add(groupId); sb.add(", ");
        sb.add("ok:"); sb.add(ok); sb.add(')');
        return sb;
    }

}
