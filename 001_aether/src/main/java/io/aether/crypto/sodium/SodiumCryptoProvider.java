package io.aether.crypto.sodium;

import com.goterl.lazysodium.SodiumJava;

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

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Singleton over libsodium: X25519 sealed boxes, ChaCha20-Poly1305, Ed25519, BLAKE2b key
 * derivation and hashing. Keys, engines, signers and signatures all return INSTANCE as their
 * provider.
 */
public class SodiumCryptoProvider implements CryptoProvider {
    public static final String NAME = "SODIUM";
    public static final SodiumCryptoProvider INSTANCE = new SodiumCryptoProvider();
    static final SodiumJava SODIUM = new SodiumJava();
    /**
     * The 8-byte context of key derivation.
     */
    private static final byte[] KDF_CONTEXT = "_aether_".getBytes(StandardCharsets.US_ASCII);

    private SodiumCryptoProvider() {
    }

    @Override
    public AKey.SignPublic createSignPublicKey(byte[] data) {
        return new SodiumKey.SignPublic(data);
    }

    @Override
    public AKey.SignPrivate createSignPrivateKey(byte[] data) {
        return new SodiumKey.SignPrivate(data);
    }

    @Override
    public AKey.Symmetric createSymmetricKey(byte[] data) {
        return new SodiumKey.Symmetric(data);
    }

    @Override
    public String getCryptoLibName() {
        return NAME;
    }

    @Override
    public PairAsymKeys createAsymmetricKeys() {
        byte[] pk = new byte[32];
        byte[] sk = new byte[32];
        SODIUM.crypto_box_keypair(pk, sk);
        return new PairAsymKeys(new SodiumKey.AsymmetricPublic(pk), new SodiumKey.AsymmetricPrivate(sk));
    }

    @Override
    public AKey.Symmetric createSymmetricKey() {
        byte[] data = new byte[32];
        SODIUM.randombytes_buf(data, data.length);
        return new SodiumKey.Symmetric(data);
    }

    @Override
    public PairSignKeys createSignKeys() {
        byte[] pk = new byte[32];
        byte[] sk = new byte[64];
        SODIUM.crypto_sign_keypair(pk, sk);
        return new PairSignKeys(new SodiumKey.SignPublic(pk), new SodiumKey.SignPrivate(sk));
    }

    @Override
    public Signer createSigner(PairSignKeys keys) {
        return createSigner(keys.publicKey, keys.privateKey);
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        if (!(publicKey instanceof SodiumKey.SignPublic) || !(privateKey instanceof SodiumKey.SignPrivate)) {
            throw new IllegalArgumentException("Keys must be SODIUM signing keys");
        }
        return new SodiumSigner(publicKey, privateKey);
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey) {
        if (!(publicKey instanceof SodiumKey.SignPublic)) {
            throw new IllegalArgumentException("Public key must be a SODIUM signing key");
        }
        // This signer can only verify; its sign method throws IllegalStateException.
        return new SodiumSigner(publicKey, null);
    }

    @Override
    public CryptoEngine createSymmetricEngine(AKey.Symmetric key) {
        if (!(key instanceof SodiumKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a SODIUM symmetric key");
        }
        return new SodiumSymmetricEngine(key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic key) {
        if (!(key instanceof SodiumKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Key must be a SODIUM public key");
        }
        return new SodiumAsymmetricEngine(key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        if (!(privateKey instanceof SodiumKey.AsymmetricPrivate) || !(publicKey instanceof SodiumKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Keys must be SODIUM asymmetric keys");
        }
        return new SodiumAsymmetricEngine(privateKey, publicKey);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(PairAsymKeys keys) {
        return createAsymmetricEngine(keys.getPrivateKey(), keys.getPublicKey());
    }

    @Override
    public <T extends AKey> T createKey(KeyType keyType, byte[] data) {
        return RU.cast(switch (keyType) {
            case SYMMETRIC -> new SodiumKey.Symmetric(data);
            case ASYMMETRIC_PUBLIC -> new SodiumKey.AsymmetricPublic(data);
            case ASYMMETRIC_PRIVATE -> new SodiumKey.AsymmetricPrivate(data);
            case SIGN_PUBLIC -> new SodiumKey.SignPublic(data);
            case SIGN_PRIVATE -> new SodiumKey.SignPrivate(data);
        });
    }

    @Override
    public <T extends AKey> T createKey(String data) {
        // The expected format is "SODIUM:TYPE:HEX".
        String[] parts = data.split(":");
        if (parts.length != 3 || !parts[0].equals(NAME)) {
            throw new IllegalArgumentException("Invalid " + NAME + " key string");
        }
        return createKey(KeyType.valueOf(parts[1]), HexUtils.hexToBytes(parts[2]));
    }

    @Override
    public Sign createSign(String data) {
        // The expected format is "SODIUM:HEX".
        String[] parts = data.split(":");
        if (parts.length != 2 || !parts[0].equals(NAME)) {
            throw new IllegalArgumentException("Invalid " + NAME + " signature string");
        }
        return createSign(HexUtils.hexToBytes(parts[1]));
    }

    @Override
    public Sign createSign(byte[] data) {
        return new SodiumSign(data);
    }

    @Override
    public PairSymKeys deriveSymmetricKeys(AKey.Symmetric masterKey, int serverId, int keyNumber) {
        if (!(masterKey instanceof SodiumKey.Symmetric)) {
            throw new IllegalArgumentException("Master key must be a SODIUM symmetric key");
        }
        // serverId fills the upper 32 bits of the subkey id and keyNumber the lower 32; the 64
        // derived bytes are split client-to-server first, then server-to-client.
        long subkeyId = ((long) serverId << 32) | (keyNumber & 0xFFFFFFFFL);
        byte[] data = new byte[64];
        if (SODIUM.crypto_kdf_derive_from_key(data, data.length, subkeyId, KDF_CONTEXT, masterKey.getData()) != 0) {
            throw new IllegalStateException("SODIUM key derivation failed");
        }
        return new PairSymKeys(
                new SodiumKey.Symmetric(Arrays.copyOfRange(data, 0, 32)),
                new SodiumKey.Symmetric(Arrays.copyOfRange(data, 32, 64)));
    }

    @Override
    public byte[] hash(byte[] data, int outLen) {
        // A null input is hashed as empty input.
        if (data == null) {
            data = new byte[0];
        }
        // BLAKE2b gives 16 to 64 bytes.
        if (outLen < 16 || outLen > 64) {
            throw new IllegalArgumentException("outLen must be in 16..64 for SODIUM, got " + outLen);
        }
        byte[] out = new byte[outLen];
        if (SODIUM.crypto_generichash(out, outLen, data, data.length, null, 0) != 0) {
            throw new IllegalStateException("SODIUM hash failed");
        }
        return out;
    }
}
