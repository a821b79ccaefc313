/*
 * Holds a UUID with a byte payload and provides two codecs for it. META_BODY writes the UUID, then
 * a packed length, then the raw bytes. When reading, META_BODY checks the length against the bytes
 * still available before allocating, and turns any failure into a connection drop. META delegates
 * to META_BODY and wraps any other error the same way. Equality and hashing compare payload
 * content, not array identity.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class Message implements ToString {

    public static final io.aether.net.fastMeta.FastMetaType<Message> META_BODY = new io.aether.net.fastMeta.FastMetaType<Message>() {
        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, Message obj, io.aether.utils.dataio.DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            // The length prefix uses packed number encoding and the bytes follow with no
            // terminator, so the reader depends on this prefix alone.
            SerializerPackNumber.INSTANCE.put(out, obj.data.length);
            out.write(obj.data);
        }

        @Override
        public Message deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A negative size, or one larger than the remaining input, is rejected before
                // allocating. For example, a prefix of 1000 with only 10 bytes left fails here
                // instead of creating a 1000-byte array.
                if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                    throw new IllegalStateException("Bad array size " + arraySize + " for field 'data'");
                }
                byte[] data = new byte[arraySize];
                in.read(data);
                return new Message(uid, data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final io.aether.net.fastMeta.FastMetaType<Message> META = new io.aether.net.fastMeta.FastMetaType<Message>() {
        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, Message obj, io.aether.utils.dataio.DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public Message deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID uid;
    /**
     * The array is stored as passed, with no copy, and getData returns that same array, so changes
     * to it are visible through the message.
     */
    protected final byte[] data;

    public Message(UUID uid, byte[] data) {
        // Only data is checked; uid may be null, and equals and hashCode handle that through
        // Objects.
        if (data == null) {
            throw new NullPointerException("Field 'data' cannot be null.");
        }
        this.uid = uid;
        this.data = data;
    }

    public UUID getUid() {
        return uid;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Scans the payload linearly and returns false when the payload is empty.
     */
    public boolean dataContains(byte el) {
        for (byte b : data) {
            if (b == el) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof Message)) {
            return false;
        }
        Message that = (Message) o;
        // Arrays.equals compares content, so two messages holding distinct arrays with the same
        // bytes are equal, consistent with hashCode using Arrays.hashCode.
        return Objects.equals(uid, that.uid)
                && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("Message(");
        sb.add("uid:").add(uid);
        sb.add(", ").add("data:").add(data);
        sb.add(')');
        return sb;
    }

}
