/*
 * Represents an argument list with no fields, so its binary form is empty. META_BODY writes no
 * bytes, and its deserialize reads none and returns a fresh instance. META delegates to META_BODY
 * and maps a decode failure to a SecurityConnectionDropException. Because there is no state, every
 * instance is equal to every other and all of them share one hash code.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendOpenReceiveWindowAckArguments implements ToString {
    // META_BODY
    public static final FastMetaType<ClientApiSafeSendOpenReceiveWindowAckArguments> META_BODY = new FastMetaType<ClientApiSafeSendOpenReceiveWindowAckArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendOpenReceiveWindowAckArguments obj, DataOut out) {
        }

        @Override
        public ClientApiSafeSendOpenReceiveWindowAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // Reads nothing from the stream and leaves its position unchanged for whatever the
                // caller decodes next.
                return new ClientApiSafeSendOpenReceiveWindowAckArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    // META
    public static final FastMetaType<ClientApiSafeSendOpenReceiveWindowAckArguments> META = new FastMetaType<ClientApiSafeSendOpenReceiveWindowAckArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendOpenReceiveWindowAckArguments obj, DataOut out) {
            ClientApiSafeSendOpenReceiveWindowAckArguments.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ClientApiSafeSendOpenReceiveWindowAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return ClientApiSafeSendOpenReceiveWindowAckArguments.META_BODY.deserialize(serializeContext, in);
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
        if (o == null || !(o instanceof ClientApiSafeSendOpenReceiveWindowAckArguments)) return false;
        ClientApiSafeSendOpenReceiveWindowAckArguments that = (ClientApiSafeSendOpenReceiveWindowAckArguments) o;
        // With no fields to compare, any two instances of this class or of a subclass, matched
        // through instanceof, are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with equals, which treats all instances as
        // equal.
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendOpenReceiveWindowAckArguments(");
        sb.add(')');
        return sb;
    }
}
