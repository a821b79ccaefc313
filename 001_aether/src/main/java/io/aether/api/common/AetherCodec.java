/*
 * Lists the transport kinds TCP, UDP, WS and WSS and encodes each on the wire as a single byte
 * holding its ordinal.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public enum AetherCodec {
    TCP,
    UDP,
    WS,
    WSS,
    ;

    // <editor-fold defaultstate="collapsed" desc="Standard methods: META">
    public static final FastMetaType<AetherCodec> META = new FastMetaType<AetherCodec>() {
        public void serialize(MetaContext ctx, AetherCodec obj, DataOut out) {
            out.writeByte(obj.ordinal());
        }

        public AetherCodec deserialize(MetaContext ctx, DataIn in) {
            // A byte of 4 or more has no constant, so the array index fails and becomes a
            // SecurityConnectionDropException. Reordering the constants would change what existing
            // bytes mean.
            try { return AetherCodec.values()[in.readUByte()]; }
            catch(Exception e) { throw  new SecurityConnectionDropException("Enum error: " + e.getMessage()); }
        }
    };
    // </editor-fold>
}
