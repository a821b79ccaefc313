/*
 * Encrypts and decrypts whole byte arrays for one provider.
 */
package io.aether.crypto;

public interface CryptoEngine extends CryptoProviderUnit {
    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
