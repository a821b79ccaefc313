/*
 * Pairs a UUID with an array of MessageInfo values and encodes them for the wire. Calls go through
 * META to META_BODY, which writes the uid, a packed message count, then each message via
 * MessageInfo.META, and reads them back in the same sequence. Decode exceptions end as
 * SecurityConnectionDropException, and equality and hashing use the uid and the message array's
 * contents.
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

public class ClientApiSafeSendClientMessagesArguments implements ToString {
    public static final FastMetaType<ClientApiSafeSendClientMessagesArguments> META_BODY = new FastMetaType<ClientApiSafeSendClientMessagesArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendClientMessagesArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            // Length before elements lets the reader know when to stop; two messages produce the
            // uid, 2, then two encoded messages.
            SerializerPackNumber.INSTANCE.put(out, obj.messages.length);
            for (MessageInfo element : obj.messages) {
                MessageInfo.META.serialize(context, element, out);
            }
        }

        @Override
        public ClientApiSafeSendClientMessagesArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // Negative lengths are refused before the loop; a zero length returns an empty
                // array, never null.
                if (arraySize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + arraySize);
                }
                // Grows only as messages are decoded instead of being allocated from the count.
                List<MessageInfo> messagesList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    messagesList.add(MessageInfo.META.deserialize(context, in));
                }
                MessageInfo[] messages = messagesList.toArray(new MessageInfo[0]);
                return new ClientApiSafeSendClientMessagesArguments(uid, messages);
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Body error: " + e.getMessage()));
            }
        }

    };
    /**
     * Writes no extra bytes, so META and META_BODY encode identically.
     */
    public static final FastMetaType<ClientApiSafeSendClientMessagesArguments> META = new FastMetaType<ClientApiSafeSendClientMessagesArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendClientMessagesArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendClientMessagesArguments deserialize(MetaContext context, DataIn in) {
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
     * The caller's array is stored and returned as-is, so writing into it later changes this
     * object's equals and hashCode results.
     */
    protected final MessageInfo[] messages;

    /**
     * Only messages is null-checked; uid may be null.
     */
    public ClientApiSafeSendClientMessagesArguments(UUID uid, MessageInfo[] messages) {
        if (messages == null) {
            throw (new NullPointerException("Field 'messages' cannot be null."));
        }
        this.uid = uid;
        this.messages = messages;
    }

    public UUID getUid() {
        return this.uid;
    }

    public MessageInfo[] getMessages() {
        return this.messages;
    }

    /**
     * The whole message array is scanned on every call.
     */
    public boolean messagesContains(MessageInfo el) {
        return Arrays.asList(this.messages).contains(el);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && o instanceof ClientApiSafeSendClientMessagesArguments) {
            ClientApiSafeSendClientMessagesArguments that = (ClientApiSafeSendClientMessagesArguments) o;
            // Messages must be equal slot by slot, so two instances with the same messages in a
            // different order differ.
            return Objects.equals(this.uid, that.uid) && Arrays.equals(this.messages, that.messages);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.uid, Arrays.hashCode(this.messages));
    }

    public String toString() {
        return toString2();
    }

    /**
     * Appends ClientApiSafeSendClientMessagesArguments(uid:..., messages:...) to the given builder
     * and returns it.
     */
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendClientMessagesArguments(");
        sb.add("uid:");
        sb.add(this.uid);
        sb.add(", ");
        sb.add("messages:");
        sb.add(this.messages);
        sb.add(')');
        return sb;
    }
}
