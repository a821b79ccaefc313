package io.aether.crypto;

/**
 * The private key may be null (a pair read from a public key only).
 */
public class PairSignKeys implements PairKeys {
    public final AKey.SignPublic publicKey;
    public final AKey.SignPrivate privateKey;

    public PairSignKeys(final AKey.SignPublic publicKey, final AKey.SignPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public AKey.SignPublic getPublicKey() {
        return publicKey;
    }

    @Override
    public AKey.SignPrivate getPrivateKey() {
        return privateKey;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return publicKey.getCryptoProvider();
    }
}
