/*
 * Lists the two kinds of client and supplies META, which writes a value as one byte holding its
 * ordinal and reads it back by indexing values() with that byte read as unsigned.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

//--------------------------------------------------------------------------------------------------
public enum ClientType {
    //--------------------------------------------------------------------------------------------------
    GUI_CLIENT,
    /**
     * The wire value is the ordinal, so reordering these constants or inserting one before
     * COMMUTATOR changes how bytes already written or sent by a peer decode.
     */
    COMMUTATOR;
    //--------------------------------------------------------------------------------------------------
    public static final FastMetaType<ClientType> META = new FastMetaType<ClientType>() {
    //--------------------------------------------------------------------------------------------------
        @Override
        public void serialize(FastFutureContext ctx, ClientType obj, DataOut out) { out.writeByte(obj.ordinal());}
        // A byte past the last ordinal, such as 2, makes values()[...] throw
        // ArrayIndexOutOfBoundsException.
        @Override
        public ClientType deserialize(FastFutureContext ctx, DataIn in) { return ClientType.values()[in.readUByte()]; }
    };
}
