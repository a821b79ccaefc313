/*
 * Lists the kinds of client activity and encodes each one as its ordinal in a single byte.
 * Decoding indexes values() with an unsigned byte.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public enum ClientActivityType {
    CONNECT(),
    DISCONNECT(),
    MESSAGE_SEND(),
    MESSAGE_RECEIVE(),
    COMMAND_EXEC(),
    API_CALL();
    public static final FastMetaType<ClientActivityType> META = new FastMetaType<ClientActivityType>() {
        @Override
        public void serialize(MetaContext ctx, ClientActivityType obj, DataOut out) {
            // The ordinal is the wire value, so reordering or inserting constants changes what
            // existing data decodes to.
            out.writeByte(obj.ordinal());
        }

        @Override
        public ClientActivityType deserialize(MetaContext ctx, DataIn in) {
            try {
                // With six constants, bytes 0 to 5 decode. A byte of 6 or higher throws an index
                // error, which is turned into a connection drop.
                return ClientActivityType.values()[in.readUByte()];
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Enum error: " + e.getMessage());
            }
        }
    };
}
