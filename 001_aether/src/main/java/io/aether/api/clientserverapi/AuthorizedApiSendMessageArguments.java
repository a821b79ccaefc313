/*
 * Wraps one Message as the argument of an authorized send-message call and converts it to and from
 * the fastMeta wire format. META_BODY writes and reads the body, which is just the Message's own
 * encoding with no extra framing. META delegates to META_BODY and turns any other failure into a
 * SecurityConnectionDropException. The constructor refuses a null message, so every instance,
 * including each one produced by deserialization, holds a non-null Message.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class AuthorizedApiSendMessageArguments implements ToString {
    /**
     * Body codec: the serialized form is exactly Message.META's encoding of msg, so reading
     * consumes only what Message.META reads.
     */
    public static final FastMetaType<AuthorizedApiSendMessageArguments> META_BODY = new FastMetaType<AuthorizedApiSendMessageArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendMessageArguments obj, DataOut out) {
            Message.META.serialize(serializeContext, obj.msg, out);
        }

        @Override
        public AuthorizedApiSendMessageArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                Message msg = Message.META.deserialize(serializeContext, in);
                return new AuthorizedApiSendMessageArguments(msg);
            } catch (Exception e) {
                // Any exception while reading becomes a connection-drop exception whose text
                // starts with "Body error: ". This includes the constructor's NullPointerException
                // if the decoded Message is null.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AuthorizedApiSendMessageArguments> META = new FastMetaType<AuthorizedApiSendMessageArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendMessageArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiSendMessageArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final Message msg;

    public AuthorizedApiSendMessageArguments(Message msg) {
        if (msg == null) {
            throw new NullPointerException("Field 'msg' cannot be null.");
        }
        this.msg = msg;
    }

    public Message getMsg() {
        return this.msg;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiSendMessageArguments)) {
            return false;
        }
        AuthorizedApiSendMessageArguments that = (AuthorizedApiSendMessageArguments) o;
        return Objects.equals(this.msg, that.msg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.msg);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiSendMessageArguments(");
        sb.add("msg:");
        sb.add(this.msg);
        sb.add(')');
        return sb;
    }
}
