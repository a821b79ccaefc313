/*
 * Holds a group id and a uid as a fixed pair of UUIDs for one request. META_BODY writes groupId
 * and then uid, and it reads them back in that order. META forwards to META_BODY and converts
 * stray exceptions into SecurityConnectionDropException. Since both fields share one form on the
 * wire, only this order tells them apart.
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

public class AuthorizedApiAddToAccessGroupArguments implements ToString {
    public static final FastMetaType<AuthorizedApiAddToAccessGroupArguments> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext context, AuthorizedApiAddToAccessGroupArguments value, DataOut out) {
            // Swapping these two writes, or the two reads below, would exchange the fields without
            // any error, because each side just reads two UUIDs.
            FastMeta.META_UUID.serialize(context, value.groupId, out);
            FastMeta.META_UUID.serialize(context, value.uid, out);
        }

        @Override public AuthorizedApiAddToAccessGroupArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID groupId = FastMeta.META_UUID.deserialize(context, in);
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                return new AuthorizedApiAddToAccessGroupArguments(groupId, uid);
            } catch(Exception e) {
                // Any failure, a nested drop included, is rewrapped with the Body error prefix.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };    public static final FastMetaType<AuthorizedApiAddToAccessGroupArguments> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext context, AuthorizedApiAddToAccessGroupArguments value, DataOut out) {
            AuthorizedApiAddToAccessGroupArguments.META_BODY.serialize(context, value, out);
        }

        @Override public AuthorizedApiAddToAccessGroupArguments deserialize(MetaContext context, DataIn in) {
            try {
                return AuthorizedApiAddToAccessGroupArguments.META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // A drop from the body keeps its Body error message instead of gaining a Hierarchy
                // prefix.
                throw se;
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID groupId;
    protected final UUID uid;

    /**
     * Neither argument is checked, so either field may be null.
     */
    public AuthorizedApiAddToAccessGroupArguments(UUID groupId, UUID uid) {
        this.groupId = groupId;
        this.uid = uid;
    }

    public UUID getGroupId() { return groupId; }

    public UUID getUid() { return uid; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiAddToAccessGroupArguments)) return false;
        // Both fields must match through Objects.equals, so a pair of null fields on each side
        // compares equal.
        AuthorizedApiAddToAccessGroupArguments that = (AuthorizedApiAddToAccessGroupArguments) o;return Objects.equals(groupId, that.groupId) &&
                Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, uid);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Prints groupId before uid, the same order used on the wire.
        sb.add("AuthorizedApiAddToAccessGroupArguments(");
        sb.add("groupId:"); sb.add(groupId); sb.add(", ");
        sb.add("uid:"); sb.add(uid);sb.add(')');
        return sb;
    }
}
