/*
 * Holds a group UUID and a success flag and turns them into bytes and back. META_BODY writes the
 * UUID through FastMeta.META_UUID and then the flag as one byte, and reads them back in the same
 * order. META delegates to META_BODY and makes sure any reading failure arrives as a
 * SecurityConnectionDropException. The constructor accepts groupId without a null check.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ServerApiByUidClientSendAddAccessGroupResultArguments implements ToString {

    public static final FastMetaType<ServerApiByUidClientSendAddAccessGroupResultArguments> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendAddAccessGroupResultArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.groupId, out);
            // The flag is written as the byte 1 for true and 0 for false.
            out.writeByte(obj.ok?1:0);
        }

        @Override
        public ServerApiByUidClientSendAddAccessGroupResultArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                java.util.UUID groupId = FastMeta.META_UUID.deserialize(serializeContext, in);
                // Any byte greater than zero reads as true, so the 1 written above gives true and
                // the 0 gives false.
                boolean ok = in.readByte() > 0;
                return new ServerApiByUidClientSendAddAccessGroupResultArguments(groupId, ok);
            } catch (Exception e) {
                // Every exception from either read becomes this type, keeping the original message
                // after "Body error: ".
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ServerApiByUidClientSendAddAccessGroupResultArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendAddAccessGroupResultArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServerApiByUidClientSendAddAccessGroupResultArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };




    protected final java.util.UUID groupId;
    protected final boolean ok;

    // ----- Constructor -----

    public ServerApiByUidClientSendAddAccessGroupResultArguments(java.util.UUID groupId, boolean ok) {
        this.groupId = groupId;
        this.ok = ok;
    }
    public java.util.UUID getGroupId() { return groupId; }
    public boolean isOk() { return ok; }


    // ----- Standard methods -----

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidClientSendAddAccessGroupResultArguments)) return false;

        ServerApiByUidClientSendAddAccessGroupResultArguments that = (ServerApiByUidClientSendAddAccessGroupResultArguments) o;
        // Objects.equals handles a null groupId on either side, and it compares the flag through
        // its boxed value.
        return Objects.equals(groupId, that.groupId)
            && Objects.equals(ok, that.ok);
    }

    @Override public int hashCode() {
        // Uses the same two fields as equals, so equal instances get the same hash. A null groupId
        // is allowed here too.
        return Objects.hash(
            groupId
            ,ok
        );
    }

    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendAddAccessGroupResultArguments(");
        sb.add("groupId:").add(groupId);
        sb.add(", ");
        sb.add("ok:").add(ok);
        sb.add(')');
        return sb;
    }

}
