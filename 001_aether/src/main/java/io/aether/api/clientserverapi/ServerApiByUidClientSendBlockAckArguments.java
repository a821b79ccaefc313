/*
 * Argument holder with no data. Serializing writes nothing, and deserializing consumes nothing and
 * returns a new instance. META sits in front of META_BODY: it rethrows a
 * SecurityConnectionDropException unchanged and converts any other exception to one with a
 * "Hierarchy error: " prefix. All instances are equal and hash to 0.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidClientSendBlockAckArguments implements ToString {

    public static final FastMetaType<ServerApiByUidClientSendBlockAckArguments> META_BODY = new FastMetaType<>() {

        // Writes no bytes, which is what the reader below expects.
        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendBlockAckArguments obj, DataOut out) {
        }

        @Override
        public ServerApiByUidClientSendBlockAckArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // Reads nothing from the stream, leaving its position unchanged for whatever the
                // caller reads next.
                return new ServerApiByUidClientSendBlockAckArguments();
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ServerApiByUidClientSendBlockAckArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendBlockAckArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServerApiByUidClientSendBlockAckArguments deserialize(MetaContext serializeContext, DataIn in) {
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

    public ServerApiByUidClientSendBlockAckArguments() {
    }

    // ----- Standard methods -----

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidClientSendBlockAckArguments)) return false;

        ServerApiByUidClientSendBlockAckArguments that = (ServerApiByUidClientSendBlockAckArguments) o;
        // Every instance of this class equals every other, as there are no fields.
        return true;
    }

    @Override public int hashCode() {
        // A fixed 0 keeps hashCode in step with equals.
        return 0;
    }

    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        // The output is the class name followed by empty parentheses.
        sb.add("ServerApiByUidClientSendBlockAckArguments(");

        sb.add(')');
        return sb;
    }

}
