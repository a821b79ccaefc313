/*
 * Holds one UUID id and an array of group UUIDs as a request argument, with byte conversion in
 * both directions. META_BODY writes the id, a packed element count and then each group, and it
 * reads them back in the same sequence. META only forwards to META_BODY and normalizes exceptions,
 * so a caller sees SecurityConnectionDropException for any bad input.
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

public class AuthorizedApiAddItemsToAccessGroupArguments implements ToString {
    public static final FastMetaType<AuthorizedApiAddItemsToAccessGroupArguments> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext context, AuthorizedApiAddItemsToAccessGroupArguments value, DataOut out) {
            FastMeta.META_UUID.serialize(context, value.id, out);
            // The count precedes the elements so the reader knows how many UUIDs to take; an empty
            // array writes a packed 0 and nothing after it.
            SerializerPackNumber.INSTANCE.put(out, value.groups.length);
            for(int $i = 0; $i < value.groups.length; $i++) {
                FastMeta.META_UUID.serialize(context, value.groups[$i], out);
            }
        }

        @Override public AuthorizedApiAddItemsToAccessGroupArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID id = FastMeta.META_UUID.deserialize(context, in);
                int $size = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // Because the packed number is cut to int, a count whose int form is negative is
                // rejected here, and an ArrayList that starts unsized means the count alone
                // reserves no space.
                if ($size < 0) throw new IllegalStateException("Bad array size " + $size);
                List<UUID> $list = new ArrayList<>();
                for(int $i = 0; $i < $size; $i++) {
                    $list.add(FastMeta.META_UUID.deserialize(context, in));
                }
                UUID[] groups = $list.toArray(new UUID[0]);
                return new AuthorizedApiAddItemsToAccessGroupArguments(id, groups);
            } catch(Exception e) {
                // Every failure in the body, including one already raised as a drop by a UUID
                // read, is rewrapped with the Body error prefix.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };    public static final FastMetaType<AuthorizedApiAddItemsToAccessGroupArguments> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext context, AuthorizedApiAddItemsToAccessGroupArguments value, DataOut out) {
            AuthorizedApiAddItemsToAccessGroupArguments.META_BODY.serialize(context, value, out);
        }

        @Override public AuthorizedApiAddItemsToAccessGroupArguments deserialize(MetaContext context, DataIn in) {
            try {
                return AuthorizedApiAddItemsToAccessGroupArguments.META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Passes body errors through untouched so only exceptions of other kinds get the
                // Hierarchy prefix.
                throw se;
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID id;
    /**
     * The array reference is kept as given and returned by getGroups, so external changes to it
     * alter serialization, equality and the hash.
     */
    protected final UUID[] groups;

    public AuthorizedApiAddItemsToAccessGroupArguments(UUID id, UUID[] groups) {
        // The null check covers groups only, which serialize needs for its length; id may still be
        // null.
        if (groups == null) throw new NullPointerException("Field 'groups' cannot be null.");
        this.id = id;
        this.groups = groups;
    }

    public UUID getId() { return id; }

    public UUID[] getGroups() { return groups; }
    /**
     * Uses UUID equals, so a null el matches a null element.
     */
    public boolean groupsContains(UUID el) {
        // Each call scans groups in order.
        return Arrays.asList(groups).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiAddItemsToAccessGroupArguments)) return false;
        // Group arrays are equal only with the same elements in the same positions, as
        // Arrays.equals compares, and hashCode mirrors this with Arrays.hashCode.
        AuthorizedApiAddItemsToAccessGroupArguments that = (AuthorizedApiAddItemsToAccessGroupArguments) o;return Objects.equals(id, that.id) &&
                Arrays.equals(groups, that.groups);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, Arrays.hashCode(groups));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiAddItemsToAccessGroupArguments(");
        sb.add("id:"); sb.add(id); sb.add(", ");
        sb.add("groups:"); sb.add(groups);sb.add(')');
        return sb;
    }
}
