/*
 * Acts as the single factory for the P256_AES_GCM scheme's keys, engines, signers and signatures,
 * and checks that keys handed back to it come from this scheme. Key pairs, random symmetric keys
 * and server key derivation come from P256AesGcmWire. The provider itself adds the text formats
 * for keys and signatures and a truncated SHA-256 hash. Methods that accept AKey interfaces reject
 * other implementations with IllegalArgumentException before casting.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.utils.HexUtils;
import io.aether.utils.RU;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class P256AesGcmCryptoProvider implements CryptoProvider {
    /**
     * Provider name, used as the prefix of key and signature strings and reported by this scheme's
     * keys, signatures and engines.
     */
    public static final String NAME = "P256_AES_GCM";
    /**
     * The constructor is private, so code outside this class uses this instance.
     */
    public static final P256AesGcmCryptoProvider INSTANCE = new P256AesGcmCryptoProvider();

    private P256AesGcmCryptoProvider() {
    }

    @Override
    public AKey.SignPublic createSignPublicKey(byte[] data) {
        return new P256AesGcmKey.SignPublic(data);
    }

    @Override
    public AKey.SignPrivate createSignPrivateKey(byte[] data) {
        return new P256AesGcmKey.SignPrivate(data);
    }

    @Override
    public AKey.Symmetric createSymmetricKey(byte[] data) {
        return new P256AesGcmKey.Symmetric(data);
    }

    @Override
    public String getCryptoLibName() {
        return NAME;
    }

    @Override
    public PairAsymKeys createAsymmetricKeys() {
        // The generated pair is reduced to raw bytes, and the key constructors then check their
        // lengths against PUBLIC_KEY_BYTES and PRIVATE_KEY_BYTES.
        KeyPair pair = P256AesGcmWire.generateKeyPair();
        return new PairAsymKeys(
                new P256AesGcmKey.AsymmetricPublic(P256AesGcmWire.rawPublic(pair.getPublic())),
                new P256AesGcmKey.AsymmetricPrivate(P256AesGcmWire.rawPrivate(pair.getPrivate())));
    }

    @Override
    public AKey.Symmetric createSymmetricKey() {
        byte[] data = new byte[P256AesGcmWire.AES_KEY_BYTES];
        P256AesGcmWire.randomBytes(data);
        return new P256AesGcmKey.Symmetric(data);
    }

    @Override
    public PairSignKeys createSignKeys() {
        // Generated the same way as createAsymmetricKeys; only the wrapper classes and their
        // KeyType differ.
        KeyPair pair = P256AesGcmWire.generateKeyPair();
        return new PairSignKeys(
                new P256AesGcmKey.SignPublic(P256AesGcmWire.rawPublic(pair.getPublic())),
                new P256AesGcmKey.SignPrivate(P256AesGcmWire.rawPrivate(pair.getPrivate())));
    }

    @Override
    public Signer createSigner(PairSignKeys keys) {
        return createSigner(keys.publicKey, keys.privateKey);
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        if (!(publicKey instanceof P256AesGcmKey.SignPublic) || !(privateKey instanceof P256AesGcmKey.SignPrivate)) {
            throw new IllegalArgumentException("Keys must be P256_AES_GCM signing keys");
        }
        return new P256AesGcmSigner((P256AesGcmKey.SignPublic) publicKey, (P256AesGcmKey.SignPrivate) privateKey);
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey) {
        if (!(publicKey instanceof P256AesGcmKey.SignPublic)) {
            throw new IllegalArgumentException("Public key must be a P256_AES_GCM signing key");
        }
        // A null private key gives a signer that can only check signatures; its sign method throws
        // IllegalStateException.
        return new P256AesGcmSigner((P256AesGcmKey.SignPublic) publicKey, null);
    }

    @Override
    public CryptoEngine createSymmetricEngine(AKey.Symmetric key) {
        if (!(key instanceof P256AesGcmKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a P256_AES_GCM symmetric key");
        }
        return new P256AesGcmSymmetricEngine((P256AesGcmKey.Symmetric) key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic key) {
        if (!(key instanceof P256AesGcmKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Key must be a P256_AES_GCM public key");
        }
        return new P256AesGcmAsymmetricEngine((P256AesGcmKey.AsymmetricPublic) key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        if (!(privateKey instanceof P256AesGcmKey.AsymmetricPrivate) || !(publicKey instanceof P256AesGcmKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Keys must be P256_AES_GCM asymmetric keys");
        }
        return new P256AesGcmAsymmetricEngine(
                (P256AesGcmKey.AsymmetricPrivate) privateKey,
                (P256AesGcmKey.AsymmetricPublic) publicKey);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(PairAsymKeys keys) {
        return createAsymmetricEngine(keys.getPrivateKey(), keys.getPublicKey());
    }

    @Override
    public <T extends AKey> T createKey(KeyType keyType, byte[] data) {
        // One branch per key type; each key constructor also checks the length of data for that
        // type.
        return RU.cast(switch (keyType) {
            case SYMMETRIC -> new P256AesGcmKey.Symmetric(data);
            case ASYMMETRIC_PUBLIC -> new P256AesGcmKey.AsymmetricPublic(data);
            case ASYMMETRIC_PRIVATE -> new P256AesGcmKey.AsymmetricPrivate(data);
            case SIGN_PUBLIC -> new P256AesGcmKey.SignPublic(data);
            case SIGN_PRIVATE -> new P256AesGcmKey.SignPrivate(data);
        });
    }

    @Override
    public <T extends AKey> T createKey(String data) {
        // Expected form is NAME:KEYTYPE:hex, e.g. P256_AES_GCM:SYMMETRIC followed by the hex
        // bytes, which splits into three parts; an unknown type name makes KeyType.valueOf throw
        // IllegalArgumentException.
        String[] parts = data.split(":");
        if (parts.length != 3 || !parts[0].equals(NAME)) {
            throw new IllegalArgumentException("Invalid " + NAME + " key string");
        }
        return createKey(KeyType.valueOf(parts[1]), HexUtils.hexToBytes(parts[2]));
    }

    @Override
    public Sign createSign(String data) {
        // Signature strings have two parts, NAME:hex, which is the form P256AesGcmSign.toString
        // produces.
        String[] parts = data.split(":");
        if (parts.length != 2 || !parts[0].equals(NAME)) {
            throw new IllegalArgumentException("Invalid " + NAME + " signature string");
        }
        return createSign(HexUtils.hexToBytes(parts[1]));
    }

    @Override
    public Sign createSign(byte[] data) {
        return new P256AesGcmSign(data);
    }

    @Override
    public PairSymKeys deriveSymmetricKeys(AKey.Symmetric masterKey, int serverId, int keyNumber) {
        if (!(masterKey instanceof P256AesGcmKey.Symmetric)) {
            throw new IllegalArgumentException("Master key must be a P256_AES_GCM symmetric key");
        }
        // The derived bytes are split into two keys: bytes 0 to 31 become the first and bytes 32
        // to 63 the second, each checked against the symmetric key size.
        byte[] data = P256AesGcmWire.deriveServerKeys(masterKey.getData(), serverId, keyNumber);
        return new PairSymKeys(
                new P256AesGcmKey.Symmetric(Arrays.copyOfRange(data, 0, 32)),
                new P256AesGcmKey.Symmetric(Arrays.copyOfRange(data, 32, 64)));
    }

    @Override
    public byte[] hash(byte[] data, int outLen) {
        // Null is hashed as an empty input.
        if (data == null) {
            data = new byte[0];
        }
        // SHA-256 yields 32 bytes, so larger lengths are refused; a shorter outLen keeps the
        // digest's prefix, e.g. outLen 16 returns the first 16 of its 32 bytes.
        if (outLen <= 0 || outLen > 32) {
            throw new IllegalArgumentException("outLen must be in 1..32 for P256_AES_GCM, got " + outLen);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            return Arrays.copyOf(digest, outLen);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
