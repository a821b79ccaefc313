/*
 * Represents a message whose argument set is empty: instances hold no state, serialize to zero
 * bytes and read zero bytes. META_BODY's serialize does nothing, and its deserialize just builds a
 * new instance without touching the input. META wraps it with the same error handling as the other
 * argument classes. Any two instances are equal and share hash 0.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendSetAliasAckArguments implements ToString {
    public ClientApiSafeSendSetAliasAckArguments() {
    }

    public static final FastMetaType<ClientApiSafeSendSetAliasAckArguments> META_BODY = new FastMetaType<ClientApiSafeSendSetAliasAckArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendSetAliasAckArguments obj, DataOut out) {
        }

        @Override
        public ClientApiSafeSendSetAliasAckArguments deserialize(MetaContext context, DataIn in) {
            try {
                // Nothing is consumed from in, so the following bytes stay available to the
                // caller.
                return new ClientApiSafeSendSetAliasAckArguments();
            } catch (Exception e) {
                // Only the constructor runs here, yet any exception still becomes a "Body error"
                // connection drop, as in the other bodies.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ClientApiSafeSendSetAliasAckArguments> META = new FastMetaType<ClientApiSafeSendSetAliasAckArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendSetAliasAckArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendSetAliasAckArguments deserialize(MetaContext context, DataIn in) {
            // Passes a SecurityConnectionDropException through as is, and labels any other
            // exception "Hierarchy error".
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // There are no fields to compare, so every instance of this type or a subclass equals
        // every other.
        if (o == null || !(o instanceof ClientApiSafeSendSetAliasAckArguments)) return false;
        ClientApiSafeSendSetAliasAckArguments that = (ClientApiSafeSendSetAliasAckArguments) o;
        return true;
    }

    @Override
    public int hashCode() {
        // The constant 0 keeps hashing consistent with equals treating all instances as equal.
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // The text is always ClientApiSafeSendSetAliasAckArguments().
        sb.add("ClientApiSafeSendSetAliasAckArguments(");
        sb.add(')');
        return sb;
    }
}
