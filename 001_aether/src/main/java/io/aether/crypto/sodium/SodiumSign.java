package io.aether.crypto.sodium;

import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;

/**
 * An Ed25519 signature. The bytes are stored and returned without copying.
 */
public class SodiumSign implements Sign {
    private final byte[] data;

    public SodiumSign(byte[] data) {
        if (data == null) {
            throw new NullPointerException("Signature data cannot be null");
        }
        if (data.length != 64) {
            throw new IllegalArgumentException("SODIUM signature must contain exactly 64 bytes");
        }
        this.data = data;
    }

    @Override
    public byte[] getSignData() {
        return data;
    }

    @Override
    public String getProviderName() {
        return SodiumCryptoProvider.NAME;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }
}
