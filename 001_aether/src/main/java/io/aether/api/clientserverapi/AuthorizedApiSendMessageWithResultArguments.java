/*
 * Wraps one Message as the argument of an authorized send-message-with-result call and converts it
 * to and from the fastMeta wire format. The encoding is identical to Message.META's, with nothing
 * added before or after it. META delegates to META_BODY and converts failures that are not already
 * a SecurityConnectionDropException into one. Because the constructor rejects null, both direct
 * construction and deserialization yield an instance with a non-null msg.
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

public class AuthorizedApiSendMessageWithResultArguments implements ToString {
    /**
     * Body codec used by META; serialize writes only the wrapped Message, so the byte layout
     * matches the one used for the plain send-message arguments.
     */
    public static final FastMetaType<AuthorizedApiSendMessageWithResultArguments> META_BODY = new FastMetaType<AuthorizedApiSendMessageWithResultArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendMessageWithResultArguments obj, DataOut out) {
            Message.META.serialize(serializeContext, obj.msg, out);
        }

        @Override
        public AuthorizedApiSendMessageWithResultArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                Message msg = Message.META.deserialize(serializeContext, in);
                return new AuthorizedApiSendMessageWithResultArguments(msg);
            } catch (Exception e) {
                // Covers failures from Message.META and from the constructor's null check alike,
                // reporting them as a connection drop prefixed "Body error: ".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AuthorizedApiSendMessageWithResultArguments> META = new FastMetaType<AuthorizedApiSendMessageWithResultArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendMessageWithResultArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiSendMessageWithResultArguments deserialize(MetaContext serializeContext, DataIn in) {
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

    public AuthorizedApiSendMessageWithResultArguments(Message msg) {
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
        if (o == null || !(o instanceof AuthorizedApiSendMessageWithResultArguments)) {
            return false;
        }
        AuthorizedApiSendMessageWithResultArguments that = (AuthorizedApiSendMessageWithResultArguments) o;
        return Objects.equals(this.msg, that.msg);
    }

    @Override
    public int hashCode() {
        // The hash depends only on msg, consistent with equals, which compares msg with
        // Objects.equals.
        return Objects.hash(this.msg);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiSendMessageWithResultArguments(");
        sb.add("msg:");
        sb.add(this.msg);
        sb.add(')');
        return sb;
    }
}
