/*
 * A holder for the single UUID argument of an access-group addition, with codecs built on
 * FastMeta.META_UUID. META_BODY encodes just the UUID and turns any decoding failure into a
 * SecurityConnectionDropException. META forwards to META_BODY, passing that exception through and
 * wrapping others as Hierarchy errors. Equality, hashing and the text form follow groupId.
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

public class ServerApiByUidAddAccessGroupArguments implements ToString {

    /**
     * The body is exactly the UUID encoding from FastMeta.META_UUID, with no other fields.
     */
    public static final FastMetaType<ServerApiByUidAddAccessGroupArguments> META_BODY = new FastMetaType<ServerApiByUidAddAccessGroupArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidAddAccessGroupArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.groupId, out);
        }

        @Override
        public ServerApiByUidAddAccessGroupArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID groupId = FastMeta.META_UUID.deserialize(context, in);

                return new ServerApiByUidAddAccessGroupArguments(groupId);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerApiByUidAddAccessGroupArguments> META = new FastMetaType<ServerApiByUidAddAccessGroupArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidAddAccessGroupArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidAddAccessGroupArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID groupId;

    /**
     * Unlike the other argument classes, this constructor does not check for null. Objects.equals
     * and Objects.hash below handle a null groupId.
     */
    public ServerApiByUidAddAccessGroupArguments(UUID groupId) {
        this.groupId = groupId;
    }

    public UUID getGroupId() {
        return this.groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof ServerApiByUidAddAccessGroupArguments)) {
            return false;
        }
        ServerApiByUidAddAccessGroupArguments that = (ServerApiByUidAddAccessGroupArguments) o;
        // Two instances are equal when their groupId values are equal or both are null.
        return Objects.equals(this.groupId, that.groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Produces text such as ServerApiByUidAddAccessGroupArguments(groupId:X).
        sb.add("ServerApiByUidAddAccessGroupArguments(");
        sb.add("groupId:");
        sb.add(groupId);
        sb.add(')');
        return sb;
    }

}
