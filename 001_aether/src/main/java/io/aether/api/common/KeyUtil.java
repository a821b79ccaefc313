/*
 * Converts between the serializable Key classes and crypto-library AKey objects, in both
 * directions. Going from a Key, the concrete class selects both the provider ("SODIUM" or
 * "HYDROGEN") and the KeyType, and the raw bytes from getData are handed to that provider's
 * createKey. Going from an AKey, the provider name and key type select which of the ten Key
 * classes wraps the bytes. makeProvider builds on the Key-to-AKey direction to obtain a
 * CryptoEngine.
 */
package io.aether.api.common;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.KeyType;
import io.aether.utils.RU;

/**
 * Operation on Key and AKey
 */
public interface KeyUtil {
    byte[] getData();
    /**
     * Each of the ten Key classes matches exactly one branch, and only the key bytes are passed
     * on. Any other Key subtype, and also null, reaches the UnsupportedOperationException at the
     * end.
     */
    static <T extends AKey> T of(final Key key) {
        if (key instanceof SodiumCurvePrivate) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.ASYMMETRIC_PRIVATE, key.getData());
        } else if (key instanceof SodiumSignPublic) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SIGN_PUBLIC, key.getData());
        } else if (key instanceof SodiumSignPrivate) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SIGN_PRIVATE, key.getData());
        } else if (key instanceof SodiumCurvePublic) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.ASYMMETRIC_PUBLIC, key.getData());
        } else if (key instanceof HydrogenCurvePrivate) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.ASYMMETRIC_PRIVATE, key.getData());
        } else if (key instanceof HydrogenCurvePublic) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.ASYMMETRIC_PUBLIC, key.getData());
        } else if (key instanceof HydrogenSignPublic) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SIGN_PUBLIC, key.getData());
        } else if (key instanceof HydrogenSignPrivate) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SIGN_PRIVATE, key.getData());
        }else if (key instanceof SodiumChacha20Poly1305){
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SYMMETRIC, key.getData());
        }else if (key instanceof HydrogenSecretBox){
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SYMMETRIC, key.getData());
        }

        throw new UnsupportedOperationException();
    }
    /**
     * Only public asymmetric keys and symmetric keys yield an engine. Private and signing keys
     * convert successfully but then throw UnsupportedOperationException here.
     */
    static CryptoEngine makeProvider(final Key key) {
        final AKey k = of(key);
        switch (k.getKeyType()) {
            case ASYMMETRIC_PUBLIC:
                return ((AKey.AsymmetricPublic) k).toCryptoEngine();
            case SYMMETRIC:
                return ((AKey.Symmetric) k).toCryptoEngine();
            default:
                throw new UnsupportedOperationException();
        }
    }

    static <T extends Key> T of(final AKey key) {
        // The provider name is lower-cased, so "SODIUM" and "sodium" both match. A name other than
        // these two throws UnsupportedOperationException.
        switch (key.getProviderName().toLowerCase()) {
            case "sodium":
                switch (key.getKeyType()) {
                    case ASYMMETRIC_PUBLIC:
                        return RU.cast(new SodiumCurvePublic(key.getData()));
                    case SYMMETRIC:
                        // For Sodium, a symmetric key maps to SodiumChacha20Poly1305, the class
                        // that of(Key) maps back to SODIUM SYMMETRIC.
                        return RU.cast(new SodiumChacha20Poly1305(key.getData()));
                    case ASYMMETRIC_PRIVATE:
                        return RU.cast(new SodiumCurvePrivate(key.getData()));
                    case SIGN_PRIVATE:
                        return RU.cast(new SodiumSignPrivate(key.getData()));
                    case SIGN_PUBLIC:
                        return RU.cast(new SodiumSignPublic(key.getData()));
                    default:
                        throw new UnsupportedOperationException();
                }
            case "hydrogen":
                switch (key.getKeyType()) {
                    case ASYMMETRIC_PUBLIC:
                        return RU.cast(new HydrogenCurvePublic(key.getData()));
                    case SYMMETRIC:
                        // For Hydrogen, symmetric keys are carried as HydrogenSecretBox, matching
                        // the symmetric branch in of(Key).
                        return RU.cast(new HydrogenSecretBox(key.getData()));
                    case ASYMMETRIC_PRIVATE:
                        return RU.cast(new HydrogenCurvePrivate(key.getData()));
                    case SIGN_PRIVATE:
                        return RU.cast(new HydrogenSignPrivate(key.getData()));
                    case SIGN_PUBLIC:
                        return RU.cast(new HydrogenSignPublic(key.getData()));
                    default:
                        throw new UnsupportedOperationException();
                }
            default:
                throw new UnsupportedOperationException();
        }
    }
}
