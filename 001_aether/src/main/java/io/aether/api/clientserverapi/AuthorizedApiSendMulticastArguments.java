/*
 * Holds a set of target UUIDs and one byte payload for an authorized multicast send, and converts
 * them to and from the fastMeta wire format. The body is a packed UUID count, each UUID via
 * FastMeta.META_UUID, then a packed byte length and the raw bytes. Deserialization reads the same
 * fields in that order and builds the payload through readBytes. META wraps META_BODY so that any
 * failure surfaces as a SecurityConnectionDropException. Both arrays are kept and handed out as
 * given, and equals and hashCode compare their contents.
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class AuthorizedApiSendMulticastArguments implements ToString {
    public static final FastMetaType<AuthorizedApiSendMulticastArguments> META_BODY = new FastMetaType<AuthorizedApiSendMulticastArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendMulticastArguments obj, DataOut out) {
            // Example: two UUIDs and a 3-byte payload are written as count 2, two UUID encodings,
            // length 3, then the 3 bytes with no padding.
            SerializerPackNumber.INSTANCE.put(out, obj.uids.length);
            for (UUID element: obj.uids) {
                FastMeta.META_UUID.serialize(serializeContext, element, out);
            }
            SerializerPackNumber.INSTANCE.put(out, obj.data.length);
            out.write(obj.data);
        }

        @Override
        public AuthorizedApiSendMulticastArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                int uidsSize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (uidsSize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + uidsSize);
                }
                List<UUID> uidsList = new ArrayList<>();
                for (int i = 0; i < uidsSize; i++) {
                    uidsList.add(FastMeta.META_UUID.deserialize(serializeContext, in));
                }
                UUID[] uids = uidsList.toArray(new UUID[0]);
                // The payload length is read only after all UUIDs, so a decoder must consume the
                // fields in exactly the order they were written.
                int dataSize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                byte[] data = readBytes(in, dataSize);
                return new AuthorizedApiSendMulticastArguments(uids, data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AuthorizedApiSendMulticastArguments> META = new FastMetaType<AuthorizedApiSendMulticastArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendMulticastArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiSendMulticastArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID[] uids;
    protected final byte[] data;

    /**
     * Reads exactly size bytes in chunks of at most 8192, so the buffer grows with the data read
     * instead of one array of the declared size being allocated first. Example: size 20000 gives
     * chunks of 8192, 8192 and 3616; size 0 skips the loop and returns an empty array.
     */
    private static byte[] readBytes(DataIn in, int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative array size: " + size);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int remaining = size;
        while (remaining > 0) {
            byte[] part = new byte[Math.min(remaining, 8192)];
            in.read(part);
            buffer.write(part, 0, part.length);
            remaining -= part.length;
        }
        return buffer.toByteArray();
    }

    public AuthorizedApiSendMulticastArguments(UUID[] uids, byte[] data) {
        // Null for either array is rejected; empty arrays are accepted and serialize as a zero
        // count or a zero length.
        if (uids == null) {
            throw new NullPointerException("Field 'uids' cannot be null.");
        }
        if (data == null) {
            throw new NullPointerException("Field 'data' cannot be null.");
        }
        this.uids = uids;
        this.data = data;
    }

    public UUID[] getUids() {
        return this.uids;
    }

    public boolean uidsContains(UUID el) {
        return Arrays.asList(uids).contains(el);
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * Linear scan of the payload; an empty payload returns false.
     */
    public boolean dataContains(byte el) {
        for (byte b : data) {
            if (b == el) {
                return true;
            }
        }
        return false;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiSendMulticastArguments)) {
            return false;
        }
        AuthorizedApiSendMulticastArguments that = (AuthorizedApiSendMulticastArguments) o;
        // Both arrays are compared element by element and in order, so the same UUIDs in a
        // different order are not equal.
        return Arrays.equals(this.uids, that.uids) && Arrays.equals(this.data, that.data);
    }

    @Override
    public int hashCode() {
        // Combines the two content hashes, consistent with the content-based equals.
        return Objects.hash(Arrays.hashCode(this.uids), Arrays.hashCode(this.data));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiSendMulticastArguments(");
        sb.add("uids:");
        sb.add(this.uids);
        sb.add(", ");
        sb.add("data:");
        sb.add(this.data);
        sb.add(')');
        return sb;
    }
}
