/*
 * Holds an item id and an array of group UUIDs and converts them to and from their wire form.
 * META_BODY writes the id, then a packed count, then each group UUID, and reads them back in the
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

public class ClientApiSafeAddItemsToAccessGroupArguments implements ToString {

    protected final UUID id;
    /**
     * The array is stored as given, without a copy. getGroups returns this same array, so changes
     * made through it alter equals and hashCode results.
     */
    protected final UUID[] groups;

    public ClientApiSafeAddItemsToAccessGroupArguments(UUID id, UUID[] groups) {
        // Only groups is checked; id may be null here.
        if (groups == null) { throw new NullPointerException("Field 'groups' cannot be null."); }
        this.id = id;
        this.groups = groups;
    }

    public UUID getId() { return id; }
    public UUID[] getGroups() { return groups; }
    /**
     * A linear scan that compares with UUID.equals and also accepts a null argument.
     */
    public boolean groupsContains(UUID el) { return Arrays.asList(groups).contains(el); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeAddItemsToAccessGroupArguments)) return false;
        ClientApiSafeAddItemsToAccessGroupArguments that = (ClientApiSafeAddItemsToAccessGroupArguments) o;
        // Arrays.equals compares the groups element by element, and hashCode uses Arrays.hashCode
        // to match.
        return Objects.equals(this.id, that.id) && Arrays.equals(this.groups, that.groups);
    }

    @Override public int hashCode() { return Objects.hash(id, Arrays.hashCode(groups)); }
    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeAddItemsToAccessGroupArguments(");
        sb.add("id:").add(id).add(", ");
        sb.add("groups:").add(groups).add(')');
        return sb;
    }

    public static final FastMetaType<ClientApiSafeAddItemsToAccessGroupArguments> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext ctx, ClientApiSafeAddItemsToAccessGroupArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(ctx, obj.id, out);
            // The count comes before the elements. For example, three groups produce the id, the
            // count 3, then three UUIDs.
            SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
            for (UUID el : obj.groups) { FastMeta.META_UUID.serialize(ctx, el, out); }
        }
        @Override public ClientApiSafeAddItemsToAccessGroupArguments deserialize(MetaContext ctx, DataIn in) {
            // Any failure, including truncated input, is rethrown as
            // SecurityConnectionDropException with a "Body error" message.
            try {
                UUID id = FastMeta.META_UUID.deserialize(ctx, in);
                int size = DeserializerPackNumber.INSTANCE.put(in).intValue();
                ArrayList<UUID> groupsList = new ArrayList<>();
                for (int i = 0; i < size; i++) { groupsList.add(FastMeta.META_UUID.deserialize(ctx, in)); }
                // The target array is sized from the count, and the list holds exactly that many
                // elements, so it fills the array. A negative count makes new UUID[size] throw
                // NegativeArraySizeException, which is reported as a Body error.
                UUID[] groups = groupsList.toArray(new UUID[size]);
                return new ClientApiSafeAddItemsToAccessGroupArguments(id, groups);
            } catch (Exception e) { throw new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };

    public static final FastMetaType<ClientApiSafeAddItemsToAccessGroupArguments> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext ctx, ClientApiSafeAddItemsToAccessGroupArguments obj, DataOut out) { META_BODY.serialize(ctx, obj, out); }
        @Override public ClientApiSafeAddItemsToAccessGroupArguments deserialize(MetaContext ctx, DataIn in) {
            // Drop exceptions from META_BODY pass through unchanged, and any other exception is
            // rewrapped with a "Hierarchy error" message.
            try { return META_BODY.deserialize(ctx, in); } catch(SecurityConnectionDropException se){throw se;} catch(Exception e){throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());}
        }
    };
}
