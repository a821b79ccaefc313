/*
 * Wraps the messages array of the newMessages call as a single value with its own binary form: a
 * packed count followed by each message encoded by MessageDescriptor.META. This is the same body
 * that follows command byte 4 in ServiceClientApi. META_BODY encodes and decodes; META forwards to
 * it and turns other read failures into a SecurityConnectionDropException. Equality and hashing
 * compare the array element by element, using MessageDescriptor's uid-and-text equality.
 */
package io.aether.api.chatdsl;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Arrays;
import java.util.Objects;

public class ServiceClientApiNewMessagesArguments implements ToString {

    public static final FastMetaType<ServiceClientApiNewMessagesArguments> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServiceClientApiNewMessagesArguments obj, DataOut out) {
            // Two messages are written as the count 2 followed by two groups of UUID, length and
            // bytes.
            SerializerPackNumber.INSTANCE.put(out, obj.messages.length);
            for (MessageDescriptor path : obj.messages) {
                MessageDescriptor.META.serialize(serializeContext, path, out);
            }
        }

        @Override
        public ServiceClientApiNewMessagesArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A count above the bytes still readable is rejected before the array is
                // allocated. A count of 0 yields an empty array.
                if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                    throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                }
                final MessageDescriptor[] messages = new MessageDescriptor[arraySize];
                for (int i = 0; i < arraySize; ++i) {
                    messages[i] = MessageDescriptor.META.deserialize(serializeContext, in);
                }
                return new ServiceClientApiNewMessagesArguments(messages);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServiceClientApiNewMessagesArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServiceClientApiNewMessagesArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServiceClientApiNewMessagesArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final MessageDescriptor[] messages;

    public ServiceClientApiNewMessagesArguments(MessageDescriptor[] messages) {
        // Null is refused here, so getMessages, serialize and messagesContains never see a null
        // array.
        if (messages == null) throw new NullPointerException("Field 'messages' cannot be null.");
        this.messages = messages;
    }

    /**
     * Returns the stored array itself, so writes through it change this object's equality and
     * hash.
     */
    public MessageDescriptor[] getMessages() {
        return messages;
    }

    public boolean messagesContains(MessageDescriptor el) {
        // The array is scanned in order. Membership uses MessageDescriptor.equals,
        // that is, same uid and same text.
        for (MessageDescriptor m : messages) {
            // Objects.equals lets a null argument match a null entry instead of throwing.
            if (Objects.equals(m, el)) return true;
        }
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServiceClientApiNewMessagesArguments)) return false;
        ServiceClientApiNewMessagesArguments that = (ServiceClientApiNewMessagesArguments) o;
        return Arrays.equals(messages, that.messages);
    }

    @Override
    public int hashCode() {
        // Objects.hash of one value is 31 plus that value's hash, so the result is 31 +
        // Arrays.hashCode(messages). For an empty array that is 31 + 1 = 32.
        return Objects.hash(Arrays.hashCode(messages));
    }

    @Override
    public String toString() {
        return toString2();
    }

    public AString toAString(AString sb) {
        sb.add("ServiceClientApiNewMessagesArguments(");
        sb.add("messages:");
        sb.add(this.messages);
        sb.add(')');
        return sb;
    }
}
