/*
 * Represents an argument list with no fields: META_BODY emits no bytes, and on read it consumes
 * none and returns a new instance. META delegates to META_BODY and adds the usual translation of
 * decode errors into SecurityConnectionDropException. Since there is no state to distinguish
 * instances, all of them compare equal and all of them hash to 0.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendSelfDestructAckArguments implements ToString {
    // META_BODY
    public static final FastMetaType<ClientApiSafeSendSelfDestructAckArguments> META_BODY = new FastMetaType<ClientApiSafeSendSelfDestructAckArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendSelfDestructAckArguments obj, DataOut out) {
        }

        @Override
        public ClientApiSafeSendSelfDestructAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // Nothing is read, so the decoder succeeds regardless of what follows in the
                // stream and leaves its position untouched.
                return new ClientApiSafeSendSelfDestructAckArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    // META
    public static final FastMetaType<ClientApiSafeSendSelfDestructAckArguments> META = new FastMetaType<ClientApiSafeSendSelfDestructAckArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendSelfDestructAckArguments obj, DataOut out) {
            ClientApiSafeSendSelfDestructAckArguments.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ClientApiSafeSendSelfDestructAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return ClientApiSafeSendSelfDestructAckArguments.META_BODY.deserialize(serializeContext, in);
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
        if (o == null || !(o instanceof ClientApiSafeSendSelfDestructAckArguments)) return false;
        ClientApiSafeSendSelfDestructAckArguments that = (ClientApiSafeSendSelfDestructAckArguments) o;
        // An instanceof match is enough for equality because the class has no fields to compare.
        return true;
    }

    @Override
    public int hashCode() {
        // A fixed hash of 0 stays consistent with equals treating every instance as equal.
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendSelfDestructAckArguments(");
        sb.add(')');
        return sb;
    }
}
