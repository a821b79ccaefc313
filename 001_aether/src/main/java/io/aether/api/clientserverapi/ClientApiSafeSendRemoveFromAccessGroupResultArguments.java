/*
 * Holds a group id, a second UUID named uid and an ok flag, and converts them to and from binary.
 * META_BODY writes groupId, uid and then ok as a single byte, and its deserialize reads them back
 * in exactly that order; reordering either side would misalign every field after the change. META
 * delegates to META_BODY and translates decode failures into SecurityConnectionDropException.
 * Instances are immutable values, compared and hashed on all three fields.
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

public class ClientApiSafeSendRemoveFromAccessGroupResultArguments implements ToString {
    // META_BODY
    public static final FastMetaType<ClientApiSafeSendRemoveFromAccessGroupResultArguments> META_BODY = new FastMetaType<ClientApiSafeSendRemoveFromAccessGroupResultArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendRemoveFromAccessGroupResultArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.groupId, out);
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
            // The flag takes one byte, written as 1 for true and 0 for false.
            out.writeByte(obj.ok ? 1 : 0);
        }

        @Override
        public ClientApiSafeSendRemoveFromAccessGroupResultArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                java.util.UUID groupId = FastMeta.META_UUID.deserialize(serializeContext, in);
                java.util.UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
                // Decoding is looser than encoding: any byte value above zero reads as true, so
                // both 1 and 2 give true, while 0 gives false.
                boolean ok = in.readByte()>0;
                return new ClientApiSafeSendRemoveFromAccessGroupResultArguments(groupId, uid, ok);
            } catch (Exception e) {
                // Any exception while reading, including one from the byte read after the two
                // UUIDs, becomes a connection drop with the message prefixed by "Body error: ".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    // META
    public static final FastMetaType<ClientApiSafeSendRemoveFromAccessGroupResultArguments> META = new FastMetaType<ClientApiSafeSendRemoveFromAccessGroupResultArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendRemoveFromAccessGroupResultArguments obj, DataOut out) {
            ClientApiSafeSendRemoveFromAccessGroupResultArguments.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ClientApiSafeSendRemoveFromAccessGroupResultArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return ClientApiSafeSendRemoveFromAccessGroupResultArguments.META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    // fields and constructors
    protected final java.util.UUID groupId;
    protected final java.util.UUID uid;
    protected final boolean ok;

    /**
     * Neither UUID is checked for null, so equals and hashCode rely on the null handling of
     * Objects.equals and Objects.hash.
     */
    public ClientApiSafeSendRemoveFromAccessGroupResultArguments(java.util.UUID groupId, java.util.UUID uid, boolean ok) {
        this.groupId = groupId;
        this.uid = uid;
        this.ok = ok;
    }

    // getters and utility functions

    public java.util.UUID getGroupId() {
        return this.groupId;
    }

    public java.util.UUID getUid() {
        return this.uid;
    }

    public boolean isOk() {
        return this.ok;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeSendRemoveFromAccessGroupResultArguments)) return false;
        ClientApiSafeSendRemoveFromAccessGroupResultArguments that = (ClientApiSafeSendRemoveFromAccessGroupResultArguments) o;
        // All three fields must match for equality; ok is boxed by Objects.equals, which gives the
        // same result as comparing the two booleans with ==.
        return java.util.Objects.equals(groupId, that.groupId) &&
                java.util.Objects.equals(uid, that.uid) &&
                java.util.Objects.equals(ok, that.ok);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(groupId, uid, ok);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendRemoveFromAccessGroupResultArguments(");
        sb.add("groupId:");
        sb.add(groupId).add(", ");
        sb.add("uid:");
        sb.add(uid).add(", ");
        sb.add("ok:");
        // For example, the full text reads
        // ClientApiSafeSendRemoveFromAccessGroupResultArguments(groupId:..., uid:..., ok:true),
        // with the values formatted by AString.add.
        sb.add(ok);
        sb.add(')');
        return sb;
    }
}
