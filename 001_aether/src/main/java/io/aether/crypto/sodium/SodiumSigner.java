package io.aether.crypto.sodium;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;

/**
 * Ed25519 detached signatures. A signer built without a private key can only verify.
 */
public class SodiumSigner implements Signer {
    private final AKey.SignPublic publicKey;
    private final AKey.SignPrivate privateKey;

    public SodiumSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public Sign sign(byte[] data) {
        if (privateKey == null) {
            throw new IllegalStateException("This Signer is not configured with a private key");
        }
        byte[] sig = new byte[64];
        if (SodiumCryptoProvider.SODIUM.crypto_sign_detached(sig, null, data, data.length, privateKey.getData()) != 0) {
            throw new IllegalStateException("SODIUM signing failed");
        }
        return new SodiumSign(sig);
    }

    @Override
    public boolean checkSign(byte[] data, Sign sign) {
        if (!(sign instanceof SodiumSign)) {
            throw new IllegalArgumentException("Sign must be a SodiumSign instance");
        }
        return SodiumCryptoProvider.SODIUM.crypto_sign_verify_detached(sign.getSignData(), data, data.length, publicKey.getData()) == 0;
    }

    @Override
    public AKey.SignPublic getPublicKey() {
        return publicKey;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }
}
