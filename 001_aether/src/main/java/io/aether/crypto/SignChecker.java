/*
 * Checks a signature over data against a public signing key; of parses 'PROVIDER:PUBLIC_HEX'
 * through CryptoProviderFactory.
 */
package io.aether.crypto;

public interface SignChecker extends CryptoProviderUnit {
    boolean checkSign(byte[] data, Sign sign);

    AKey.SignPublic getPublicKey();

    static SignChecker of(final String s) {
        return CryptoProviderFactory.createSignChecker(s);
    }
}
