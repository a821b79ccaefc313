/*
 * Holds a signature of exactly SIGNATURE_BYTES bytes for the P256_AES_GCM scheme and renders it as
 * NAME:hex, the form that the provider's createSign(String) parses.
 */
package io.aether.crypto.p256;

import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.utils.HexUtils;

public class P256AesGcmSign implements Sign {
    private final byte[] data;

    public P256AesGcmSign(byte[] data) {
        if (data == null) {
            throw new NullPointerException("Signature data cannot be null");
        }
        if (data.length != P256AesGcmWire.SIGNATURE_BYTES) {
            throw new IllegalArgumentException("P256_AES_GCM signature must contain exactly 64 bytes");
        }
        // The array is kept without copying, and getSignData returns that same array.
        this.data = data;
    }

    @Override
    public byte[] getSignData() {
        return data;
    }

    @Override
    public String getProviderName() {
        return P256AesGcmCryptoProvider.NAME;
    }

    @Override
    public String toString() {
        return getProviderName() + ":" + HexUtils.toHexString(data);
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return P256AesGcmCryptoProvider.INSTANCE;
    }
}
