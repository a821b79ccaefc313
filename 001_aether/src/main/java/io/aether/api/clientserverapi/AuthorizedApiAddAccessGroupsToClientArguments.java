/*
 * Carries a client uid and an array of group UUIDs as one request argument, and turns it into
 * bytes and back. META_BODY writes the uid, then the group count as a packed number, then each
 * group UUID, and it reads them in that same order. META delegates to META_BODY and only reshapes
 * exceptions. Read failures become SecurityConnectionDropException: failures in the body carry a
 * Body error prefix, and anything else that reaches META carries a Hierarchy error prefix.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class AuthorizedApiAddAccessGroupsToClientArguments implements ToString {
    public static final FastMetaType<AuthorizedApiAddAccessGroupsToClientArguments> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext context, AuthorizedApiAddAccessGroupsToClientArguments value, DataOut out) {
            FastMeta.META_UUID.serialize(context, value.uid, out);
            // For two groups the stream is the uid, a packed 2, then groups[0] and groups[1];
            // groups cannot be null here because the constructor rejects null.
            SerializerPackNumber.INSTANCE.put(out, value.groups.length);
            for(int $i = 0; $i < value.groups.length; $i++) {
                FastMeta.META_UUID.serialize(context, value.groups[$i], out);
            }
        }

        @Override public AuthorizedApiAddAccessGroupsToClientArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                int $size = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // The packed count is narrowed to int first, so any count whose int value is
                // negative is refused before elements are read; the list grows as UUIDs arrive
                // rather than being sized from the count.
                if ($size < 0) throw new IllegalStateException("Bad array size " + $size);
                List<UUID> $list = new ArrayList<>();
                for(int $i = 0; $i < $size; $i++) {
                    $list.add(FastMeta.META_UUID.deserialize(context, in));
                }
                UUID[] groups = $list.toArray(new UUID[0]);
                return new AuthorizedApiAddAccessGroupsToClientArguments(uid, groups);
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };    public static final FastMetaType<AuthorizedApiAddAccessGroupsToClientArguments> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext context, AuthorizedApiAddAccessGroupsToClientArguments value, DataOut out) {
            AuthorizedApiAddAccessGroupsToClientArguments.META_BODY.serialize(context, value, out);
        }

        @Override public AuthorizedApiAddAccessGroupsToClientArguments deserialize(MetaContext context, DataIn in) {
            try {
                return AuthorizedApiAddAccessGroupsToClientArguments.META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID uid;
    /**
     * Holds the caller's own array, which neither the constructor nor getGroups copies, so writes
     * to it change what is serialized and what equals and hashCode see.
     */
    protected final UUID[] groups;

    public AuthorizedApiAddAccessGroupsToClientArguments(UUID uid, UUID[] groups) {
        // Only groups is checked; uid may be null.
        if (groups == null) throw new NullPointerException("Field 'groups' cannot be null.");
        this.uid = uid;
        this.groups = groups;
    }

    public UUID getUid() { return uid; }

    public UUID[] getGroups() { return groups; }
    /**
     * Matching uses equals, so a null argument is found if the array holds a null.
     */
    public boolean groupsContains(UUID el) {
        // The array is scanned on every call.
        return Arrays.asList(groups).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiAddAccessGroupsToClientArguments)) return false;
        AuthorizedApiAddAccessGroupsToClientArguments that = (AuthorizedApiAddAccessGroupsToClientArguments) o;return Objects.equals(uid, that.uid) &&
                Arrays.equals(groups, that.groups);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, Arrays.hashCode(groups));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiAddAccessGroupsToClientArguments(");
        sb.add("uid:"); sb.add(uid); sb.add(", ");
        sb.add("groups:"); sb.add(groups);sb.add(')');
        return sb;
    }
}
