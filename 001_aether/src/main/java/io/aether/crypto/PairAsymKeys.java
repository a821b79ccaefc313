/*
 * Holds an asymmetric public and private key. The provider is taken from the public key, so
 * publicKey must not be null when getCryptoProvider is called.
 */
package io.aether.crypto;

public class PairAsymKeys implements PairKeys {
    public final AKey.AsymmetricPublic publicKey;
    public final AKey.AsymmetricPrivate privateKey;

    public PairAsymKeys(final AKey.AsymmetricPublic publicKey, final AKey.AsymmetricPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public AKey.AsymmetricPublic getPublicKey() {
        return publicKey;
    }

    @Override
    public AKey.AsymmetricPrivate getPrivateKey() {
        return privateKey;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return publicKey.getCryptoProvider();
    }
}
