package io.aether.crypto.sodium;

import io.aether.crypto.CryptoProviderFactory;
import io.aether.utils.ModuleAutoRun;

public class SodiumModule {
    static {
        // Loading this class registers the provider singleton (listed in SodiumModule.autorun).
        CryptoProviderFactory.register(SodiumCryptoProvider.INSTANCE);
        ModuleAutoRun.initialize("SodiumModule");
    }
}
