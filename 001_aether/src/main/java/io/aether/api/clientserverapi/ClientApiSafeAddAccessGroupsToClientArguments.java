/*
 * Holds a client uid and an array of group UUIDs and converts them to and from their wire form.
 * META_BODY writes the uid, then a packed count, then each group UUID, and reads them back in the
 * same order. META wraps META_BODY so every failure surfaces as SecurityConnectionDropException.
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
import java.util.Objects;
import java.util.UUID;

public class ClientApiSafeAddAccessGroupsToClientArguments implements ToString {

    protected final UUID uid;
    /**
     * The array is stored as given, without a copy. getGroups returns this same array, so changes
     * made through it alter equals and hashCode results.
     */
    protected final UUID[] groups;

    public ClientApiSafeAddAccessGroupsToClientArguments(UUID uid, UUID[] groups) {
        // Only groups is checked; uid may be null here.
        if (groups == null) { throw new NullPointerException("Field 'groups' cannot be null."); }
        this.uid = uid;
        this.groups = groups;
    }

    public UUID getUid() { return uid; }
    public UUID[] getGroups() { return groups; }
    /**
     * A linear scan that compares with UUID.equals and also accepts a null argument.
     */
    public boolean groupsContains(UUID el) { return Arrays.asList(groups).contains(el); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeAddAccessGroupsToClientArguments)) return false;
        ClientApiSafeAddAccessGroupsToClientArguments that = (ClientApiSafeAddAccessGroupsToClientArguments) o;
        // Arrays.equals compares the groups element by element, so two instances holding
        // separately built but equal arrays are equal. hashCode uses Arrays.hashCode to stay
        // consistent with this.
        return Objects.equals(this.uid, that.uid) && Arrays.equals(this.groups, that.groups);
    }

    @Override public int hashCode() { return Objects.hash(uid, Arrays.hashCode(groups)); }
    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeAddAccessGroupsToClientArguments(");
        sb.add("uid:").add(uid).add(", ");
        sb.add("groups:").add(groups).add(')');
        return sb;
    }

    public static final FastMetaType<ClientApiSafeAddAccessGroupsToClientArguments> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext ctx, ClientApiSafeAddAccessGroupsToClientArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(ctx, obj.uid, out);
            // The count comes before the elements so the reader knows how many UUIDs follow. For
            // example, two groups produce the uid, the count 2, then two UUIDs.
            SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
            for (UUID el : obj.groups) { FastMeta.META_UUID.serialize(ctx, el, out); }
        }
        @Override public ClientApiSafeAddAccessGroupsToClientArguments deserialize(MetaContext ctx, DataIn in) {
            // Any failure, including truncated input, is rethrown as
            // SecurityConnectionDropException with a "Body error" message.
            try {
                UUID uid = FastMeta.META_UUID.deserialize(ctx, in);
                // A count of zero or less skips the loop and produces an empty groups array.
                int size = DeserializerPackNumber.INSTANCE.put(in).intValue();
                ArrayList<UUID> groupsList = new ArrayList<>();
                for (int i = 0; i < size; i++) { groupsList.add(FastMeta.META_UUID.deserialize(ctx, in)); }
                UUID[] groups = groupsList.toArray(new UUID[0]);
                return new ClientApiSafeAddAccessGroupsToClientArguments(uid, groups);
            } catch (Exception e) { throw new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };

    public static final FastMetaType<ClientApiSafeAddAccessGroupsToClientArguments> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext ctx, ClientApiSafeAddAccessGroupsToClientArguments obj, DataOut out) { META_BODY.serialize(ctx, obj, out); }
        @Override public ClientApiSafeAddAccessGroupsToClientArguments deserialize(MetaContext ctx, DataIn in) {
            // Drop exceptions from META_BODY pass through unchanged, and any other exception is
            // rewrapped with a "Hierarchy error" message.
            try { return META_BODY.deserialize(ctx, in); } catch(SecurityConnectionDropException se){throw se;} catch(Exception e){throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());}
        }
    };
}
