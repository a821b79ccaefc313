/*
 * Encrypts and decrypts with one symmetric key by passing its raw bytes to P256AesGcmWire, turning
 * any failure into EncryptException or DecryptException without the cause.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;

public class P256AesGcmSymmetricEngine implements CryptoEngine {
    private final AKey.Symmetric key;

    public P256AesGcmSymmetricEngine(AKey.Symmetric key) {
        this.key = key;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        // Null plaintext gives an empty array, not a ciphertext.
        if (data == null) {
            return new byte[0];
        }
        try {
            return P256AesGcmWire.symmetricEncrypt(key.getData(), data);
        } catch (RuntimeException e) {
            throw new EncryptException();
        }
    }

    @Override
    public byte[] decrypt(byte[] data) {
        // A failed authentication and any other exception both surface as the same
        // DecryptException.
        try {
            return P256AesGcmWire.symmetricDecrypt(key.getData(), data);
        } catch (Exception e) {
            throw new DecryptException("P256_AES_GCM authentication failed");
        }
    }

    @Override
    public String getProviderName() {
        return P256AesGcmCryptoProvider.NAME;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return P256AesGcmCryptoProvider.INSTANCE;
    }
}
