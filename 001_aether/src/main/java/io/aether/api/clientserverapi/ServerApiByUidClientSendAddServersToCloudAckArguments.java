/*
 * Acknowledgement arguments with no content: the body is empty on the wire, and deserializing
 * reads nothing and returns a new instance. META forwards to META_BODY and passes a
 * SecurityConnectionDropException through untouched. It converts any other exception into one
 * prefixed "Hierarchy error: ". With no state, any two instances compare equal and share one hash
 * code.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidClientSendAddServersToCloudAckArguments implements ToString {

    public static final FastMetaType<ServerApiByUidClientSendAddServersToCloudAckArguments> META_BODY = new FastMetaType<>() {

        // Writes zero bytes, matching the reader below, which consumes none.
        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendAddServersToCloudAckArguments obj, DataOut out) {
        }

        @Override
        public ServerApiByUidClientSendAddServersToCloudAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // The constructor takes no arguments and does no work, so creating a new instance
                // is all deserializing has to do.
                return new ServerApiByUidClientSendAddServersToCloudAckArguments();
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ServerApiByUidClientSendAddServersToCloudAckArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendAddServersToCloudAckArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServerApiByUidClientSendAddServersToCloudAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };




    // ----- Constructor -----

    public ServerApiByUidClientSendAddServersToCloudAckArguments() {
    }

    // ----- Standard methods -----

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidClientSendAddServersToCloudAckArguments)) return false;

        ServerApiByUidClientSendAddServersToCloudAckArguments that = (ServerApiByUidClientSendAddServersToCloudAckArguments) o;
        // With no fields to compare, the type check above is the only test.
        return true;
    }

    @Override public int hashCode() {
        // Returns 0 for every instance, which agrees with equals treating them all as equal.
        return 0;
    }

    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        // Prints only the class name followed by empty parentheses.
        sb.add("ServerApiByUidClientSendAddServersToCloudAckArguments(");

        sb.add(')');
        return sb;
    }

}
