/*
 * Names three cryptographic library choices and encodes each on the wire as one byte holding its
 * ordinal.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public enum CryptoLib {
    SODIUM,
    HYDROGEN,
    P256_AES_GCM,
    ;

    // <editor-fold defaultstate="collapsed" desc="Standard methods: META">
    public static final FastMetaType<CryptoLib> META = new FastMetaType<CryptoLib>() {
        public void serialize(MetaContext ctx, CryptoLib obj, DataOut out) {
            out.writeByte(obj.ordinal());
        }

        public CryptoLib deserialize(MetaContext ctx, DataIn in) {
            // Bytes 3 to 255 have no constant, so the index fails and becomes a
            // SecurityConnectionDropException. Moving a constant would change what existing bytes
            // mean.
            try { return CryptoLib.values()[in.readUByte()]; }
            catch(Exception e) { throw  new SecurityConnectionDropException("Enum error: " + e.getMessage()); }
        }
    };
    // </editor-fold>
}
