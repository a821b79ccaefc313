/*
 * Base of the Hydrogen provider's keys, plus the five concrete key kinds, each of which fixes its
 * KeyType in its constructor. The provider is always HydrogenCryptoProvider.INSTANCE. The kinds
 * that produce engines or checkers get them from the provider that CryptoProviderFactory returns
 * for the key.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.KeyType;
import io.aether.crypto.SignChecker;

import java.nio.charset.StandardCharsets;

/**
 * Base of the Hydrogen key kinds. The byte array is stored and returned without copying.
 */
public abstract class HydrogenKey implements AKey {
    /**
     * The 8-byte context of the secret box and of signatures.
     */
    public static final byte[] HYDROGEN_LIB_CTX = "_aether_".getBytes(StandardCharsets.US_ASCII);

    protected final byte[] data;
    protected final KeyType keyType;

    protected HydrogenKey(byte[] data, KeyType keyType) {
        // The caller's array becomes the key's storage, so later changes to it change the key.
        this.data = data;
        this.keyType = keyType;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public KeyType getKeyType() {
        return keyType;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }

    @Override
    public int size() {
        // Size is the byte length of the stored data.
        return data.length;
    }

    public static class Symmetric extends HydrogenKey implements AKey.Symmetric {
        public Symmetric(byte[] data) {
            super(data, KeyType.SYMMETRIC);
        }

        @Override
        public CryptoEngine toCryptoEngine() {
            // Resolves the provider from this key and asks it for a symmetric engine over this
            // key.
            return CryptoProviderFactory.getProvider(this).createSymmetricEngine(this);
        }
    }

    public static class AsymmetricPublic extends HydrogenKey implements AKey.AsymmetricPublic {
        public AsymmetricPublic(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PUBLIC);
        }

        @Override
        public CryptoEngine toCryptoEngine() {
            // Resolves the provider from this key and asks it for an asymmetric engine, which
            // AetherCloudClient uses to encrypt toward the registration server.
            return CryptoProviderFactory.getProvider(this).createAsymmetricEngine(this);
        }
    }

    /**
     * Private kinds offer no engine or checker conversion of their own.
     */
    public static class AsymmetricPrivate extends HydrogenKey implements AKey.AsymmetricPrivate {
        public AsymmetricPrivate(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PRIVATE);
        }
    }

    public static class SignPublic extends HydrogenKey implements AKey.SignPublic {
        public SignPublic(byte[] data) {
            super(data, KeyType.SIGN_PUBLIC);
        }

        @Override
        public SignChecker toSignChecker() {
            // The checker is whatever the provider's createSigner builds from this public key
            // alone.
            return CryptoProviderFactory.getProvider(this).createSigner(this);
        }
    }

    public static class SignPrivate extends HydrogenKey implements AKey.SignPrivate {
        public SignPrivate(byte[] data) {
            super(data, KeyType.SIGN_PRIVATE);
        }
    }
}
