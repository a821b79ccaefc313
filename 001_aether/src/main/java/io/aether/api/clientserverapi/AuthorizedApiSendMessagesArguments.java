/*
 * Carries an array of Message values for an authorized batch send and converts it to and from the
 * fastMeta wire format. The body is a packed element count followed by each Message in array
 * order, written and read through Message.META. META wraps META_BODY and turns stray exceptions
 * into a SecurityConnectionDropException. The array is stored and returned without copying, so
 * equals and hashCode, which compare contents, follow any later change made to it through getMsg.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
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

public class AuthorizedApiSendMessagesArguments implements ToString {
    public static final FastMetaType<AuthorizedApiSendMessagesArguments> META_BODY = new FastMetaType<AuthorizedApiSendMessagesArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendMessagesArguments obj, DataOut out) {
            // Example: two messages are written as the packed count 2 followed by the two Message
            // encodings; an empty array writes only the count 0.
            SerializerPackNumber.INSTANCE.put(out, obj.msg.length);
            for (Message element: obj.msg) {
                Message.META.serialize(serializeContext, element, out);
            }
        }

        @Override
        public AuthorizedApiSendMessagesArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A negative count is rejected before any element is read; the
                // IllegalArgumentException is then caught below and reported as a "Body error".
                if (arraySize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + arraySize);
                }
                // Elements go into a list that grows as each one is read rather than an array
                // sized from the count up front. If any element fails to decode, the whole call
                // throws and no partial result is returned.
                List<Message> msgList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    msgList.add(Message.META.deserialize(serializeContext, in));
                }
                Message[] msg = msgList.toArray(new Message[0]);
                return new AuthorizedApiSendMessagesArguments(msg);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AuthorizedApiSendMessagesArguments> META = new FastMetaType<AuthorizedApiSendMessagesArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendMessagesArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiSendMessagesArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final Message[] msg;

    public AuthorizedApiSendMessagesArguments(Message[] msg) {
        if (msg == null) {
            throw new NullPointerException("Field 'msg' cannot be null.");
        }
        this.msg = msg;
    }

    public Message[] getMsg() {
        return this.msg;
    }

    /**
     * Uses each element's equals through a list view of the array; a null argument matches a null
     * element.
     */
    public boolean msgContains(Message el) {
        return Arrays.asList(msg).contains(el);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiSendMessagesArguments)) {
            return false;
        }
        AuthorizedApiSendMessagesArguments that = (AuthorizedApiSendMessagesArguments) o;
        return Arrays.equals(this.msg, that.msg);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the single array hash yields 31 + Arrays.hashCode(msg), so arrays
        // equal element by element give equal hashes, matching equals.
        return Objects.hash(Arrays.hashCode(this.msg));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiSendMessagesArguments(");
        sb.add("msg:");
        sb.add(this.msg);
        sb.add(')');
        return sb;
    }
}
