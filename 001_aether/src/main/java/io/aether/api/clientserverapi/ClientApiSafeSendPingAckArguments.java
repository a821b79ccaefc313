/*
 * Holds no data, and its serialized form is zero bytes in both directions. META_BODY writes
 * nothing and builds a new empty instance on read. META forwards to META_BODY and turns decode
 * problems into a SecurityConnectionDropException. Equality, hashing and text output all reflect
 * the lack of fields: every instance is equal, hashes to 0 and prints as an empty parenthesised
 * name.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendPingAckArguments implements ToString {
    // META_BODY
    public static final FastMetaType<ClientApiSafeSendPingAckArguments> META_BODY = new FastMetaType<ClientApiSafeSendPingAckArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendPingAckArguments obj, DataOut out) {
        }

        @Override
        public ClientApiSafeSendPingAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // No input is consumed, so an empty payload decodes correctly and the stream is
                // left exactly where it was.
                return new ClientApiSafeSendPingAckArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    // META
    public static final FastMetaType<ClientApiSafeSendPingAckArguments> META = new FastMetaType<ClientApiSafeSendPingAckArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendPingAckArguments obj, DataOut out) {
            ClientApiSafeSendPingAckArguments.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ClientApiSafeSendPingAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return ClientApiSafeSendPingAckArguments.META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    // getters and utility functions


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeSendPingAckArguments)) return false;
        ClientApiSafeSendPingAckArguments that = (ClientApiSafeSendPingAckArguments) o;
        // Reaching this line means the other object is an instance of this type, and with no
        // fields that alone makes the two equal.
        return true;
    }

    @Override
    public int hashCode() {
        // Returning 0 for all instances satisfies the rule that equal objects must share a hash
        // code.
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendPingAckArguments(");
        sb.add(')');
        return sb;
    }
}
