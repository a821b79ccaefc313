/*
 * Immutable record of one message's timestamp, sender and receiver UUIDs, size and message id,
 * with a pair of binary codecs. META_BODY writes and reads the five fields in a fixed order. META
 * wraps META_BODY so that callers see a single exception type on bad input. Equality, hashing and
 * text output all cover the same five fields.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class MessageInfo implements ToString {

    /**
     * Writes timestamp, fromUid, toUid, size and messageId in that order. deserialize must read
     * them in exactly this sequence, so reordering either side breaks every message on the wire.
     */
    public final static FastMetaType<MessageInfo> META_BODY = new FastMetaType<MessageInfo>() {
        @Override
        public void serialize(MetaContext context, MessageInfo obj, DataOut out) {
            out.writeLong(obj.timestamp);
            FastMeta.META_UUID.serialize(context, obj.fromUid, out);
            FastMeta.META_UUID.serialize(context, obj.toUid, out);
            out.writeInt(obj.size);
            FastMeta.META_UUID.serialize(context, obj.messageId, out);
        }

        @Override
        public MessageInfo deserialize(MetaContext context, DataIn in) {
            // Any exception raised while reading becomes a SecurityConnectionDropException whose
            // message is "Body error: " followed by the original message.
            try {
                final long timestamp = in.readLong();
                final UUID fromUid = FastMeta.META_UUID.deserialize(context, in);
                final UUID toUid = FastMeta.META_UUID.deserialize(context, in);
                final int size = in.readInt();
                final UUID messageId = FastMeta.META_UUID.deserialize(context, in);
                return new MessageInfo(timestamp, fromUid, toUid, size, messageId);

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * Entry codec for callers; serialization passes straight through to META_BODY.
     */
    public final static FastMetaType<MessageInfo> META = new FastMetaType<MessageInfo>() {
        @Override
        public void serialize(MetaContext context, MessageInfo obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public MessageInfo deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);

            } catch (SecurityConnectionDropException se) {
                throw se;

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final long timestamp;
    protected final UUID fromUid;
    protected final UUID toUid;
    protected final int size;
    protected final UUID messageId;

    /**
     * No argument is checked, so any of the three UUIDs may be null here.
     */
    public MessageInfo(long timestamp, UUID fromUid, UUID toUid, int size, UUID messageId) {
        this.timestamp = timestamp;
        this.fromUid = fromUid;
        this.toUid = toUid;
        this.size = size;
        this.messageId = messageId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public UUID getFromUid() {
        return this.fromUid;
    }

    public UUID getToUid() {
        return this.toUid;
    }

    public int getSize() {
        return this.size;
    }

    public UUID getMessageId() {
        return this.messageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof MessageInfo)) return false;

        MessageInfo that = (MessageInfo) o;
        return Objects.equals(this.timestamp, that.timestamp)
            && Objects.equals(this.fromUid, that.fromUid)
            && Objects.equals(this.toUid, that.toUid)
            && Objects.equals(this.size, that.size)
            && Objects.equals(this.messageId, that.messageId);
    }

    @Override
    public int hashCode() {
        // Built from the same five fields that equals compares, so equal objects hash the same.
        return Objects.hash(timestamp, fromUid, toUid, size, messageId);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Produces text such as MessageInfo(timestamp:5, fromUid:..., toUid:..., size:12,
        // messageId:...), with the fields in declaration order.
        sb.add(MessageInfo.class.getSimpleName()).add('(');
        sb.add("timestamp").add(':').add(this.timestamp).add(", ");
        sb.add("fromUid").add(':').add(this.fromUid).add(", ");
        sb.add("toUid").add(':').add(this.toUid).add(", ");
        sb.add("size").add(':').add(this.size).add(", ");
        sb.add("messageId").add(':').add(this.messageId);
        return sb.add(')');
    }
}
