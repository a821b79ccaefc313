/*
 * Holds the bytes of a Hydrogen signature; HydrogenSigner.sign produces 64-byte ones, and
 * checkSign accepts only this class.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;

/**
 * Signature bytes are stored and returned without copying.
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
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }
}
