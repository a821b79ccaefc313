package io.aether.crypto.sodium;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.KeyType;
import io.aether.crypto.SignChecker;

/**
 * Base class for all key kinds. The byte array is stored and returned without copying.
 */
public abstract class SodiumKey implements AKey {
    protected final byte[] data;
    protected final KeyType keyType;

    protected SodiumKey(byte[] data, KeyType keyType, int expectedSize) {
        if (data == null) {
            throw new NullPointerException("Key data cannot be null");
        }
        // 32 bytes for every kind but the Ed25519 secret key, which is 64.
        if (data.length != expectedSize) {
            throw new IllegalArgumentException("Invalid " + keyType + " key size: " + data.length);
        }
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
    public String getProviderName() {
        return SodiumCryptoProvider.NAME;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }

    @Override
    public int size() {
        return data.length;
    }

    public static class Symmetric extends SodiumKey implements AKey.Symmetric {
        public Symmetric(byte[] data) {
            super(data, KeyType.SYMMETRIC, 32);
        }

        @Override
        public CryptoEngine toCryptoEngine() {
            return CryptoProviderFactory.getProvider(this).createSymmetricEngine(this);
        }
    }

    public static class AsymmetricPrivate extends SodiumKey implements AKey.AsymmetricPrivate {
        public AsymmetricPrivate(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PRIVATE, 32);
        }
    }

    public static class AsymmetricPublic extends SodiumKey implements AKey.AsymmetricPublic {
        public AsymmetricPublic(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PUBLIC, 32);
        }

        @Override
        public CryptoEngine toCryptoEngine() {
            return CryptoProviderFactory.getProvider(this).createAsymmetricEngine(this);
        }
    }

    public static class SignPrivate extends SodiumKey implements AKey.SignPrivate {
        public SignPrivate(byte[] data) {
            super(data, KeyType.SIGN_PRIVATE, 64);
        }
    }

    public static class SignPublic extends SodiumKey implements AKey.SignPublic {
        public SignPublic(byte[] data) {
            super(data, KeyType.SIGN_PUBLIC, 32);
        }

        @Override
        public SignChecker toSignChecker() {
            return CryptoProviderFactory.getProvider(this).createSigner(this);
        }
    }
}
