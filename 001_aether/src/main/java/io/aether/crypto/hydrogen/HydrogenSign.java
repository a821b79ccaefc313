package io.aether.crypto.hydrogen;

import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.utils.HexUtils;

/**
 * Signature bytes are stored and returned without copying. toString gives "HYDROGEN:HEX".
 */
public class HydrogenSign implements Sign {
    private final byte[] data;

    public HydrogenSign(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getSignData() {
        return data;
    }

    @Override
    public String toString() {
        return getProviderName() + ":" + HexUtils.toHexString(data);
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }
}
