/*
 * Holds a UUID plus an array of UUIDs and converts it to bytes and back. META is the entry point
 * and passes both directions to META_BODY, which writes the uid, a packed element count, then each
 * UUID in array order. Any exception while reading ends as a SecurityConnectionDropException, and
 * equality and hashing compare the uid and the array contents.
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

public class ClientApiSafeSendAllAccessedClientsArguments implements ToString {
    public static final FastMetaType<ClientApiSafeSendAllAccessedClientsArguments> META_BODY = new FastMetaType<ClientApiSafeSendAllAccessedClientsArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendAllAccessedClientsArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            // The count comes first so the reader knows how many to read: three ids give the uid,
            // the number 3, then three UUIDs.
            SerializerPackNumber.INSTANCE.put(out, obj.accessedClients.length);
            for (UUID element : obj.accessedClients) {
                FastMeta.META_UUID.serialize(context, element, out);
            }
        }

        @Override
        public ClientApiSafeSendAllAccessedClientsArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A negative count is refused before any element is read; zero skips the loop and
                // yields an empty, non-null array.
                if (arraySize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + arraySize);
                }
                List<UUID> accessedClientsList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    accessedClientsList.add(FastMeta.META_UUID.deserialize(context, in));
                }
                UUID[] accessedClients = accessedClientsList.toArray(new UUID[0]);
                return new ClientApiSafeSendAllAccessedClientsArguments(uid, accessedClients);
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Body error: " + e.getMessage()));
            }
        }

    };
    /**
     * Adds no bytes of its own, so its encoding equals META_BODY's.
     */
    public static final FastMetaType<ClientApiSafeSendAllAccessedClientsArguments> META = new FastMetaType<ClientApiSafeSendAllAccessedClientsArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendAllAccessedClientsArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendAllAccessedClientsArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()));
            }
        }

    };

    protected final UUID uid;
    /**
     * Held by reference: the constructor stores and the getter returns the same array, so writes
     * into it change equality and hash.
     */
    protected final UUID[] accessedClients;

    /**
     * Only the array is checked for null; uid may be null.
     */
    public ClientApiSafeSendAllAccessedClientsArguments(UUID uid, UUID[] accessedClients) {
        if (accessedClients == null) {
            throw (new NullPointerException("Field 'accessedClients' cannot be null."));
        }
        this.uid = uid;
        this.accessedClients = accessedClients;
    }

    public UUID getUid() {
        return this.uid;
    }

    public UUID[] getAccessedClients() {
        return this.accessedClients;
    }

    /**
     * The whole array is scanned on every call, so each lookup costs a full pass.
     */
    public boolean accessedClientsContains(UUID el) {
        return Arrays.asList(this.accessedClients).contains(el);
    }

    /**
     * Arrays are compared element by element, so the same ids in the same order are equal and
     * another order is not.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && o instanceof ClientApiSafeSendAllAccessedClientsArguments) {
            ClientApiSafeSendAllAccessedClientsArguments that = (ClientApiSafeSendAllAccessedClientsArguments) o;
            return Objects.equals(this.uid, that.uid) && Arrays.equals(this.accessedClients, that.accessedClients);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.uid, Arrays.hashCode(this.accessedClients));
    }

    public String toString() {
        return toString2();
    }

    /**
     * Appends ClientApiSafeSendAllAccessedClientsArguments(uid:..., accessedClients:...) to the
     * given builder and returns it for chaining.
     */
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendAllAccessedClientsArguments(");
        sb.add("uid:");
        sb.add(this.uid);
        sb.add(", ");
        sb.add("accessedClients:");
        sb.add(this.accessedClients);
        sb.add(')');
        return sb;
    }
}
