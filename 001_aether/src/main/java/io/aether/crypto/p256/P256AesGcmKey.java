/*
 * Wraps raw key bytes for the P256_AES_GCM scheme, with one subclass per key kind that fixes its
 * KeyType and required byte length. Equality and hashing use key type, provider name and contents,
 * so a key equals any AKey that has the same three values. The kinds that can act directly obtain
 * their engine or checker through CryptoProviderFactory rather than through the provider instance.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.KeyType;
import io.aether.crypto.SignChecker;

import java.util.Arrays;
import java.util.Objects;

public abstract class P256AesGcmKey implements AKey {
    protected final byte[] data;
    protected final KeyType keyType;

    /**
     * Rejects null and wrong-length input; the array is stored as given, without a copy, and
     * getData returns that same array, so changing it changes the key.
     */
    protected P256AesGcmKey(byte[] data, KeyType keyType, int expectedSize) {
        if (data == null) {
            throw new NullPointerException("Key data cannot be null");
        }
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
        return P256AesGcmCryptoProvider.NAME;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return P256AesGcmCryptoProvider.INSTANCE;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public String toString() {
        return keyToString();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares with any AKey implementation, not only this class, so a key of another class
        // with the same type, provider name and bytes counts as equal.
        if (obj instanceof AKey key) {
            return keyType == key.getKeyType()
                    && getProviderName().equals(key.getProviderName())
                    && Arrays.equals(data, key.getData());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode so keys with equal contents hash alike, matching equals.
        return Objects.hash(keyType, getProviderName(), Arrays.hashCode(data));
    }

    public static class Symmetric extends P256AesGcmKey implements AKey.Symmetric {
        public Symmetric(byte[] data) {
            super(data, KeyType.SYMMETRIC, P256AesGcmWire.AES_KEY_BYTES);
        }

        @Override
        public CryptoEngine toCryptoEngine() {
            // Looks up the provider registered for this key, then asks it for a symmetric engine.
            return CryptoProviderFactory.getProvider(this).createSymmetricEngine(this);
        }
    }

    public static class AsymmetricPrivate extends P256AesGcmKey implements AKey.AsymmetricPrivate {
        public AsymmetricPrivate(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PRIVATE, P256AesGcmWire.PRIVATE_KEY_BYTES);
        }
    }

    public static class AsymmetricPublic extends P256AesGcmKey implements AKey.AsymmetricPublic {
        public AsymmetricPublic(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PUBLIC, P256AesGcmWire.PUBLIC_KEY_BYTES);
        }

        @Override
        public CryptoEngine toCryptoEngine() {
            // Gives an encrypt-only engine, because the provider receives no private key here.
            return CryptoProviderFactory.getProvider(this).createAsymmetricEngine(this);
        }
    }

    public static class SignPrivate extends P256AesGcmKey implements AKey.SignPrivate {
        public SignPrivate(byte[] data) {
            super(data, KeyType.SIGN_PRIVATE, P256AesGcmWire.PRIVATE_KEY_BYTES);
        }
    }

    public static class SignPublic extends P256AesGcmKey implements AKey.SignPublic {
        public SignPublic(byte[] data) {
            super(data, KeyType.SIGN_PUBLIC, P256AesGcmWire.PUBLIC_KEY_BYTES);
        }

        @Override
        public SignChecker toSignChecker() {
            // Gives a verification-only signer, because the provider passes no private key.
            return CryptoProviderFactory.getProvider(this).createSigner(this);
        }
    }
}
