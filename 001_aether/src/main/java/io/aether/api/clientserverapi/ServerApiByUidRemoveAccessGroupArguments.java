/*
 * Carries the single argument of a request that removes an access group: a UUID group id.
 * META_BODY writes the id with FastMeta.META_UUID and reads it back the same way to build a new
 * instance. META is the outer entry point and forwards to META_BODY. Any exception while reading
 * becomes a SecurityConnectionDropException prefixed "Body error:". META lets that through and
 * wraps other exceptions as "Hierarchy error:".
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

public class ServerApiByUidRemoveAccessGroupArguments implements ToString {
    public static final FastMetaType<ServerApiByUidRemoveAccessGroupArguments> META_BODY = new FastMetaType<>() {

        // The body is only the UUID in META_UUID's encoding, with nothing written before or after
        // it, so writer and reader must use the same single field.
        @Override
        public void serialize(MetaContext context, ServerApiByUidRemoveAccessGroupArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.groupId, out);
        }

        @Override
        public ServerApiByUidRemoveAccessGroupArguments deserialize(MetaContext context, DataIn in) {
            // Any exception from META_UUID or from the constructor is caught below and reported as
            // a Body error instead of escaping in its original type.
            try {
                UUID groupId = FastMeta.META_UUID.deserialize(context, in);
                return new ServerApiByUidRemoveAccessGroupArguments(groupId);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }

    };
    public static final FastMetaType<ServerApiByUidRemoveAccessGroupArguments> META = new FastMetaType<>() {


        @Override
        public void serialize(MetaContext context, ServerApiByUidRemoveAccessGroupArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidRemoveAccessGroupArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    /**
     * The constructor does not check this for null; equals and hashCode go through Objects, so a
     * null id compares and hashes without throwing.
     */
    protected final UUID groupId;

    public ServerApiByUidRemoveAccessGroupArguments(UUID groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the id of the access group to remove.
     */
    public UUID getGroupId() {
        return groupId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidRemoveAccessGroupArguments)) return false;
        ServerApiByUidRemoveAccessGroupArguments that = (ServerApiByUidRemoveAccessGroupArguments) o;
        return Objects.equals(groupId, that.groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * The output has the form of the class name followed by "(groupId:" and the id, then a closing
     * parenthesis.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidRemoveAccessGroupArguments(");
            sb.add("groupId:");
            sb.add(groupId);
        sb.add(')');
        return sb;
    }
}
