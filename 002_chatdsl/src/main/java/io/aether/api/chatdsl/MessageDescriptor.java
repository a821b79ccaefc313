/*
 * Holds one chat message as a UUID plus its text, and defines how that message is turned into
 * bytes and back. META_BODY writes the UUID through FastMeta.META_UUID, then the UTF-8 byte count
 * as a packed number, then the bytes. It reads them back in the same order. META is the entry
 * point other types call: it forwards to META_BODY and makes sure any read failure surfaces as a
 * SecurityConnectionDropException. Equality, hashing and text output all use both fields.
 */
package io.aether.api.chatdsl;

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

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public class MessageDescriptor implements ToString {

    public static final FastMetaType<MessageDescriptor> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, MessageDescriptor obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
            // The length written is the byte count, not the character count. For example "hé" is 2
            // characters but 3 bytes, so 3 is written. message must be non-null here, since
            // getBytes is called on it.
            byte[] stringData = obj.message.getBytes(StandardCharsets.UTF_8);
            SerializerPackNumber.INSTANCE.put(out, stringData.length);
            out.write(stringData);
        }

        @Override
        public MessageDescriptor deserialize(MetaContext serializeContext, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
                final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A length larger than the bytes still readable is rejected before the array is
                // allocated, so a forged count cannot force a huge allocation. A zero length gives
                // an empty string.
                if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                    throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                }
                byte[] stringData = new byte[arraySize];
                in.read(stringData);
                // Decoding uses UTF-8, as getBytes does on the sending side.
                String message = new String(stringData, StandardCharsets.UTF_8);
                return new MessageDescriptor(uid, message);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<MessageDescriptor> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, MessageDescriptor obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public MessageDescriptor deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID uid;
    protected final String message;

    public MessageDescriptor(UUID uid, String message) {
        this.uid = uid;
        this.message = message;
    }

    public UUID getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // instanceof admits subclasses, so a subclass instance with the same uid and message
        // compares equal.
        if (o == null || !(o instanceof MessageDescriptor)) return false;
        MessageDescriptor that = (MessageDescriptor) o;
        return Objects.equals(uid, that.uid) && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, message);
    }

    @Override
    public String toString() {
        return toString2();
    }

    public AString toAString(AString sb) {
        sb.add("MessageDescriptor(");
        sb.add("uid:");
        sb.add(this.uid);
        sb.add(", ");
        sb.add("message:");
        sb.add(this.message);
        sb.add(')');
        return sb;
    }
}
