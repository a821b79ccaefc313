/*
 * Encrypts with a public key and decrypts with a private key by passing the raw key bytes to
 * P256AesGcmWire, turning any failure there into this module's own exception types. An engine
 * built from the public key alone can encrypt but not decrypt, while the two-key constructor
 * enables both operations.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;

public class P256AesGcmAsymmetricEngine implements CryptoEngine {
    private final AKey.AsymmetricPrivate privateKey;
    private final AKey.AsymmetricPublic publicKey;

    /**
     * Encrypt-only engine: privateKey stays null, so decrypt throws UnsupportedOperationException.
     */
    public P256AesGcmAsymmetricEngine(AKey.AsymmetricPublic publicKey) {
        this.privateKey = null;
        this.publicKey = publicKey;
    }

    public P256AesGcmAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        // A null input yields an empty array rather than a ciphertext.
        if (data == null) {
            return new byte[0];
        }
        try {
            return P256AesGcmWire.asymmetricEncrypt(publicKey.getData(), data);
        } catch (RuntimeException e) {
            throw new EncryptException();
        }
    }

    @Override
    public byte[] decrypt(byte[] data) {
        if (privateKey == null) {
            throw new UnsupportedOperationException("This engine is not configured for decryption");
        }
        // Decryption needs the public key bytes as well as the private ones; any exception,
        // including a failed authentication, surfaces as DecryptException without its cause.
        try {
            return P256AesGcmWire.asymmetricDecrypt(privateKey.getData(), publicKey.getData(), data);
        } catch (Exception e) {
            throw new DecryptException("P256_AES_GCM asymmetric authentication failed");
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
