/*
 * Signs and verifies byte arrays through the native Hydrogen library, using
 * HydrogenKey.HYDROGEN_LIB_CTX as the context for both. Signing needs the private key; verifying
 * needs only the public key.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.nativeLib.HydrogenLib;

/**
 * A signer built without a private key can only verify.
 */
public class HydrogenSigner implements Signer {
    private final AKey.SignPublic publicKey;
    private final AKey.SignPrivate privateKey;

    public HydrogenSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public Sign sign(byte[] data) {
        if (privateKey == null) {
            throw new IllegalStateException("This Signer is not configured with a private key");
        }
        // 64-byte buffer that hydro_sign_create fills in; a non-zero return means signing failed.
        byte[] sig = new byte[64];
        if (HydrogenLib.hydro_sign_create(sig, data, HydrogenKey.HYDROGEN_LIB_CTX, privateKey.getData()) != 0) {
            throw new IllegalStateException("Hydrogen signing failed");
        }
        return new HydrogenSign(sig);
    }

    @Override
    public boolean checkSign(byte[] data, Sign sign) {
        // Other Sign classes are rejected before the native call.
        if (!(sign instanceof HydrogenSign)) {
            throw new IllegalArgumentException("Sign must be a HydrogenSign instance");
        }
        // A return value of zero means the signature is valid; any other value gives false.
        return HydrogenLib.hydro_sign_verify(sign.getSignData(), data, HydrogenKey.HYDROGEN_LIB_CTX, publicKey.getData()) == 0;
    }

    @Override
    public AKey.SignPublic getPublicKey() {
        return publicKey;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }
}
