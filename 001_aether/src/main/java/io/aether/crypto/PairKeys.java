/*
 * A public key and a private key of one provider.
 */
package io.aether.crypto;

public interface PairKeys extends CryptoProviderUnit {
    AKey getPublicKey();

    AKey getPrivateKey();
}
