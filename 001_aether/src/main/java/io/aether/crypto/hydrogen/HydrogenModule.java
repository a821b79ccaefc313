package io.aether.crypto.hydrogen;

import io.aether.crypto.CryptoProviderFactory;
import io.aether.utils.ModuleAutoRun;

public class HydrogenModule {
    static {
        // Loading this class registers the provider singleton (listed in HydrogenModule.autorun).
        CryptoProviderFactory.register(HydrogenCryptoProvider.INSTANCE);
        ModuleAutoRun.initialize("HydrogenModule");
    }
}
