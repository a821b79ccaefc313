/*
 * Lists two server kinds, each written to the stream as one byte holding the constant's ordinal
 * and read back by indexing values().
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public enum ServerType {
    REG,
    WORK;

    public static final FastMetaType<ServerType> META = new FastMetaType<ServerType>() {
        @Override
        public void serialize(MetaContext ctx,ServerType obj, DataOut out) {
            // The ordinal is the wire value, so reordering constants changes what stored bytes
            // decode to: REG is 0 and WORK is 1.
            out.writeByte(obj.ordinal());
        }

        @Override
        public ServerType deserialize(MetaContext ctx,DataIn in) {
            try {
                // Any unsigned byte above 1 makes the index fail, and that failure is rethrown as
                // a connection-drop exception.
                return values()[in.readUByte()];
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Enum error: "+e.getMessage());
            }
        }
    };

}
