/*
 * Holds an owner UUID and an array of member UUIDs as call arguments and converts them to and from
 * the binary wire form. META_BODY writes the owner, then the array length as a packed number, then
 * each UUID in array order. Reading mirrors this and rebuilds the array from a list. META wraps
 * META_BODY so any read failure surfaces as SecurityConnectionDropException. Equality and hashing
 * compare array contents rather than array identity.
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

public class AuthorizedApiCreateAccessGroupArguments implements ToString {
    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiCreateAccessGroupArguments> META_BODY = new FastMetaType<AuthorizedApiCreateAccessGroupArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiCreateAccessGroupArguments obj, DataOut out) {

            // Layout example: an owner and two uids produce the owner UUID, the packed count 2,
            // and then the two UUIDs in array order.
            FastMeta.META_UUID.serialize(serializeContext, obj.owner, out);

            // Writes the element count ahead of the elements so the reader knows how many UUIDs
            // follow; an empty array writes only the count 0.
            SerializerPackNumber.INSTANCE.put(out, obj.uids.length);

            for (UUID uid : obj.uids) {

                FastMeta.META_UUID.serialize(serializeContext, uid, out);
            }
        }

        @Override
        public AuthorizedApiCreateAccessGroupArguments deserialize(

                MetaContext serializeContext, DataIn in
        ) {

            try {

                UUID owner = FastMeta.META_UUID.deserialize(serializeContext, in);

                // The count decoded from the stream drives the loop below; a negative value is
                // rejected, and the resulting IllegalArgumentException is caught further down and
                // becomes SecurityConnectionDropException("Body error: Negative array size: ...").
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();

                if (arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);

                // Elements go into a growing list and are turned into an array only after every
                // read succeeds, so a stream that ends early fails before any object is built.
                List<UUID> uidList = new ArrayList<>();

                for (int i = 0; i < arraySize; i++) {

                    uidList.add(FastMeta.META_UUID.deserialize(serializeContext, in));
                }

                UUID[] uids = uidList.toArray(new UUID[0]);


                return new AuthorizedApiCreateAccessGroupArguments(owner, uids);

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };

    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiCreateAccessGroupArguments> META = new FastMetaType<AuthorizedApiCreateAccessGroupArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiCreateAccessGroupArguments obj, DataOut out) {

            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiCreateAccessGroupArguments deserialize(MetaContext serializeContext, DataIn in) {

            // A SecurityConnectionDropException from META_BODY is passed on unchanged; other
            // exceptions are wrapped with a "Hierarchy error: " prefix.
            try {

                return META_BODY.deserialize(serializeContext, in);

            } catch (SecurityConnectionDropException se) {

                throw se;

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID owner;

    protected final UUID[] uids;

    public AuthorizedApiCreateAccessGroupArguments(UUID owner, UUID[] uids) {

        // Only the array reference is checked: owner and individual elements may be null.
        if (uids == null) throw new NullPointerException("Field 'uids' cannot be null.");

        this.owner = owner;

        // The caller's array is stored without copying, and getUids returns that same array, so
        // changing its elements later also changes equals, hashCode and what gets serialized.
        this.uids = uids;
    }

    public UUID getOwner() {
        return owner;
    }

    public UUID[] getUids() {
        return uids;
    }

    public boolean uidsContains(UUID el) {
        // Linear scan using each element's equals; a null argument matches only a null element.
        return Arrays.asList(uids).contains(el);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || !(o instanceof AuthorizedApiCreateAccessGroupArguments)) return false;

        AuthorizedApiCreateAccessGroupArguments that = (AuthorizedApiCreateAccessGroupArguments) o;

        // Arrays.equals compares length and each element in order, so the same uids in a different
        // order do not count as equal.
        return Objects.equals(owner, that.owner) && Arrays.equals(uids, that.uids);
    }

    @Override
    public int hashCode() {

        // Hashes the array's contents through Arrays.hashCode, which keeps it consistent with the
        // content-based equals.
        return Objects.hash(owner, Arrays.hashCode(uids));
    }

    @Override
    public String toString() {

        return toString2();
    }

    @Override
    public AString toAString(AString sb) {

        // Produces AuthorizedApiCreateAccessGroupArguments(owner:..., uids:...) and returns the
        // same builder; how the array is rendered depends on AString.add.
        sb.add("AuthorizedApiCreateAccessGroupArguments(");

        sb.add("owner:"); sb.add(owner);

        sb.add(", ");

        sb.add("uids:"); sb.add(uids);

        sb.add(')');
        return sb;
    }
}
