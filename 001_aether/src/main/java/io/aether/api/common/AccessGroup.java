/*
 * Holds a group record: an id, an int time, an owner and an array of member UUIDs, together with
 * its binary codecs. The wire form is id, then time as a 4-byte int, then owner, then a packed
 * count followed by that many UUIDs. META_BODY does the field work; META delegates to it and wraps
 * any other failure into SecurityConnectionDropException. data must be non-null, and its order is
 * kept through a round trip and counts in equals.
 */
package io.aether.api.common;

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

public class AccessGroup implements ToString, AccessGroupUtil {
    public static final FastMetaType<AccessGroup> META_BODY = new FastMetaType<AccessGroup>() {

        @Override
        public void serialize(MetaContext context, AccessGroup obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.id, out);
            out.writeInt(obj.time);
            FastMeta.META_UUID.serialize(context, obj.owner, out);
            var lendata0 = obj.data.length;
            // The count is the number of UUIDs, not bytes, and each UUID is then written by
            // META_UUID. An empty array writes count 0 and nothing after it.
            SerializerPackNumber.INSTANCE.put(out, lendata0);
            for (UUID data1 : obj.data) {
                FastMeta.META_UUID.serialize(context, data1, out);
            }
        }

        @Override
        public AccessGroup deserialize(MetaContext context, DataIn in) {
            try {
                var id = FastMeta.META_UUID.deserialize(context, in);
                var time = in.readInt();
                var owner = FastMeta.META_UUID.deserialize(context, in);
                var lendata_1 = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A negative count is rejected here, and the catch below turns it into a "Body
                // error".
                if (lendata_1 < 0) {
                    throw new IllegalArgumentException("Negative array length: " + lendata_1);
                }
                // The list grows one element at a time instead of being presized from the count,
                // so a large count costs memory only as UUIDs actually decode. Example: count 3
                // reads three UUIDs and yields a 3-element array; count 0 yields an empty array.
                var dataList = new ArrayList<UUID>();
                for (int i = 0; i < lendata_1; i++) {
                    dataList.add(FastMeta.META_UUID.deserialize(context, in));
                }
                var data = dataList.toArray(new UUID[0]);
                return new AccessGroup(id, time, owner, data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AccessGroup> META = new FastMetaType<AccessGroup>() {

        @Override
        public void serialize(MetaContext context, AccessGroup obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AccessGroup deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID   id;
    protected final int    time;
    protected final UUID   owner;
    protected final UUID[] data;

    /**
     * Only data is null-checked; id and owner may be null and are compared null-safely in equals.
     */
    public AccessGroup(UUID id, int time, UUID owner, UUID[] data) {
        if (data == null) {
            throw new NullPointerException("Field 'data' cannot be null.");
        }
        this.id = id;
        this.time = time;
        this.owner = owner;
        this.data = data;
    }

    public UUID getId() {
        return id;
    }

    public int getTime() {
        return time;
    }

    public UUID getOwner() {
        return owner;
    }

    @Override
    public UUID[] getData() {
        // Returns the stored array itself; writes through it change this group and its hash.
        return data;
    }

    /**
     * Wraps the array in a list view and checks each element with equals; a null el matches a null
     * entry.
     */
    public boolean dataContains(UUID el) {
        return Arrays.asList(data).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AccessGroup)) {
            return false;
        }
        AccessGroup that = (AccessGroup) o;
        // data is compared by content and order through Arrays.equals, so the same members in a
        // different order are not equal.
        return Objects.equals(id,
                that.id) && Objects.equals(time,
                that.time) && Objects.equals(owner,
                that.owner) && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based comparison of data.
        return Objects.hash(id, time, owner, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Appends AccessGroup(id:..., time:..., owner:..., data:...) to sb and returns the same
     * builder.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("AccessGroup(");
        sb.add("id");
        sb.add(":");
        sb.add(id);
        sb.add(", ");
        sb.add("time");
        sb.add(":");
        sb.add(time);
        sb.add(", ");
        sb.add("owner");
        sb.add(":");
        sb.add(owner);
        sb.add(", ");
        sb.add("data");
        sb.add(":");
        sb.add(data);
        sb.add(')');
        return sb;
    }
}
