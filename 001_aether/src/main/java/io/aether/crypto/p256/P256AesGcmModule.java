/*
 * Registers the provider instance with CryptoProviderFactory and calls ModuleAutoRun.initialize
 * once, when this class is initialized.
 */
package io.aether.crypto.p256;

import io.aether.crypto.CryptoProviderFactory;
import io.aether.utils.ModuleAutoRun;

public class P256AesGcmModule {
    static {
        CryptoProviderFactory.register(P256AesGcmCryptoProvider.INSTANCE);
        ModuleAutoRun.initialize("P256AesGcmModule");
    }
}
