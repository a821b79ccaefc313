/*
 * Signs with the private key and verifies with the public key by passing the raw key bytes to
 * P256AesGcmWire. Either key may be null, which makes the matching operation throw
 * IllegalStateException.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;

public class P256AesGcmSigner implements Signer {
    private final AKey.SignPublic publicKey;
    private final AKey.SignPrivate privateKey;

    public P256AesGcmSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public Sign sign(byte[] data) {
        if (privateKey == null) {
            throw new IllegalStateException("This Signer is not configured with a private key");
        }
        return new P256AesGcmSign(P256AesGcmWire.sign(privateKey.getData(), data));
    }

    @Override
    public boolean checkSign(byte[] data, Sign sign) {
        // The signature type is checked first, so a foreign Sign is rejected even when no public
        // key is set.
        if (!(sign instanceof P256AesGcmSign)) {
            throw new IllegalArgumentException("Sign must be a P256AesGcmSign instance");
        }
        if (publicKey == null) {
            throw new IllegalStateException("This Signer is not configured with a public key");
        }
        return P256AesGcmWire.verify(publicKey.getData(), data, sign.getSignData());
    }

    @Override
    public AKey.SignPublic getPublicKey() {
        return publicKey;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return P256AesGcmCryptoProvider.INSTANCE;
    }
}
