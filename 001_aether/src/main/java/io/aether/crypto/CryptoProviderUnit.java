/*
 * Anything tied to a CryptoProvider; its provider name defaults to that provider's library name.
 */
package io.aether.crypto;

import io.aether.utils.ToString;

public interface CryptoProviderUnit extends ToString {

    default String getProviderName() {
        return getCryptoProvider().getCryptoLibName();
    }

    CryptoProvider getCryptoProvider();
}
