/*
 * Singleton factory that creates Hydrogen key objects, signers and encryption engines, and runs
 * key derivation and hashing through the HydrogenLib native bindings. Each factory method that
 * takes abstract keys first checks that they are Hydrogen subclasses and throws
 * IllegalArgumentException if not. The text forms are colon-separated: key strings are
 * "HYDROGEN:<KeyType name>:<hex>" and signature strings are "HYDROGEN:<hex>", with the prefix
 * checked against getCryptoLibName. The same 8-byte context constant is used for both derivation
 * and hashing.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.nativeLib.HydrogenLib;
import io.aether.utils.HexUtils;
import io.aether.utils.RU;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HydrogenCryptoProvider implements CryptoProvider {

    /**
     * Engines return this shared instance from getCryptoProvider, and the private constructor
     * keeps it the only one.
     */
    public static final HydrogenCryptoProvider INSTANCE = new HydrogenCryptoProvider();

    // Hydrogen's KDF uses a static context string for binding.
    private static final byte[] KDF_CONTEXT = "_aether_".getBytes(StandardCharsets.UTF_8); // Must be 8 bytes

    private HydrogenCryptoProvider(){ }

    @Override
    public AKey.SignPublic createSignPublicKey(byte[] data) {
        return new HydrogenKey.SignPublic(data);
    }

    @Override
    public AKey.SignPrivate createSignPrivateKey(byte[] data) {
        return new HydrogenKey.SignPrivate(data);
    }

    @Override
    public String getCryptoLibName() {
        return "HYDROGEN";
    }

    @Override
    public AKey.Symmetric createSymmetricKey(byte[] bytes) {
        return new HydrogenKey.Symmetric(bytes);
    }

    @Override
    public PairAsymKeys createAsymmetricKeys() {
        // The native keygen fills the pk and sk fields of this struct, which are then wrapped as
        // the public and private halves.
        HydrogenLib.hydro_kx_keypair keys = new HydrogenLib.hydro_kx_keypair();
        HydrogenLib.hydro_kx_keygen(keys);
        return new PairAsymKeys(new HydrogenKey.AsymmetricPublic(keys.pk), new HydrogenKey.AsymmetricPrivate(keys.sk));
    }

    @Override
    public AKey.Symmetric createSymmetricKey() {
        // A 32-byte buffer filled in place by the library's secretbox key generator.
        byte[] key = new byte[32];
        HydrogenLib.hydro_secretbox_keygen(key);
        return new HydrogenKey.Symmetric(key);
    }

    @Override
    public PairSignKeys createSignKeys() {
        HydrogenLib.hydro_sign_keypair keys = new HydrogenLib.hydro_sign_keypair();
        HydrogenLib.hydro_sign_keygen(keys);
        return new PairSignKeys(new HydrogenKey.SignPublic(keys.pk), new HydrogenKey.SignPrivate(keys.sk));
    }

    @Override
    public Signer createSigner(PairSignKeys keys) {
        return createSigner(keys.publicKey, keys.privateKey);
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        // Both keys must be Hydrogen types, so a mix with keys from another provider is rejected.
        if (publicKey instanceof HydrogenKey.SignPublic && privateKey instanceof HydrogenKey.SignPrivate) {
            return new HydrogenSigner(publicKey, privateKey);
        }
        throw new IllegalArgumentException("Keys must be instances of HydrogenKey.SignPublic and HydrogenKey.SignPrivate");
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey) {
        if (!(publicKey instanceof HydrogenKey.SignPublic)) {
            throw new IllegalArgumentException("Public key must be an instance of HydrogenKey.SignPublic");
        }
        // The signer gets no private key, only the public one.
        return new HydrogenSigner(publicKey, null);
    }

    @Override
    public CryptoEngine createSymmetricEngine(AKey.Symmetric key) {
        if (!(key instanceof HydrogenKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a HydrogenKey.Symmetric instance");
        }
        return new HydrogenSymmetricEngine(key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic key) {
        if (!(key instanceof HydrogenKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Key must be a HydrogenKey.AsymmetricPublic instance");
        }
        return new HydrogenAsymmetricEngine(key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        if (!(privateKey instanceof HydrogenKey.AsymmetricPrivate) || !(publicKey instanceof HydrogenKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Keys must be instances of HydrogenKey.AsymmetricPrivate and HydrogenKey.AsymmetricPublic");
        }
        return new HydrogenAsymmetricEngine(privateKey, publicKey);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(PairAsymKeys keys) {
        // Delegating to the two-key overload applies its type checks to keys that come in a pair
        // as well.
        return createAsymmetricEngine(keys.getPrivateKey(),keys.getPublicKey());
    }

    @Override
    public <T extends AKey> T createKey(KeyType keyType, byte[] data) {
        HydrogenKey key;
        // Only these five KeyType values are handled; any other value throws
        // UnsupportedOperationException.
        switch (keyType) {
            case SYMMETRIC:
                key = new HydrogenKey.Symmetric(data);
                break;
            case ASYMMETRIC_PUBLIC:
                key = new HydrogenKey.AsymmetricPublic(data);
                break;
            case ASYMMETRIC_PRIVATE:
                key = new HydrogenKey.AsymmetricPrivate(data);
                break;
            case SIGN_PUBLIC:
                key = new HydrogenKey.SignPublic(data);
                break;
            case SIGN_PRIVATE:
                key = new HydrogenKey.SignPrivate(data);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        HydrogenKey res = key;
        return RU.cast(res);
    }


    @Override
    public <T extends AKey> T createKey(String data) {
        // For example "HYDROGEN:SYMMETRIC:00ff" splits into three parts. String.split drops
        // trailing empty strings, so "HYDROGEN:SYMMETRIC:" gives two parts and is rejected. An
        // unknown type name makes KeyType.valueOf throw IllegalArgumentException.
        String[] parts = data.split(":");
        if(parts.length==3 && parts[0].equals(getCryptoLibName())){
            KeyType keyType = KeyType.valueOf(parts[1]);
            byte[] bytes = HexUtils.hexToBytes(parts[2]);
            return RU.cast(createKey(keyType,bytes));
        } else {
            throw new IllegalArgumentException("Invalid key string for this provider.");
        }
    }

    @Override
    public Sign createSign(String data) {
        // Exactly two parts are accepted, the library name and the hex signature bytes.
        String[] parts = data.split(":");
        if (parts.length == 2 && parts[0].equals(getCryptoLibName())) {

            return new HydrogenSign(HexUtils.hexToBytes(parts[1]));
        } else {
            throw new IllegalArgumentException("Invalid sign string for this provider.");
        }
    }

    @Override
    public PairSymKeys deriveSymmetricKeys(AKey.Symmetric masterKey, int serverId, int keyNumber) {
        if (!(masterKey instanceof HydrogenKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a HydrogenKey.Symmetric instance");
        }

        // 1. Use the Hydro KDF function
        final int keySize = 32; // 32 bytes per key
        // Holds 64 bytes, enough for two keys. The subkey id below puts serverId in the high 32
        // bits and keyNumber in the low 32. The mask stops a negative keyNumber from
        // sign-extending over serverId: serverId=1 and keyNumber=2 give 0x0000000100000002, and
        // keyNumber=-1 gives 0x00000001FFFFFFFF.
        byte[] derivedKey = new byte[keySize * 2]; // Total size for two keys

        // Combine serverId and keyNumber into a unique long subkey_id.
        long subkeyId = ((long) serverId << 32) | (keyNumber & 0xFFFFFFFFL);


        // Derive the key material
        int result = HydrogenLib.hydro_kdf_derive_from_key(
                derivedKey,
                subkeyId,
                KDF_CONTEXT,
                masterKey.getData()
        );

        // A nonzero native result throws, so no partly derived keys are ever returned.
        if (result != 0) {
            throw new RuntimeException("Hydro KDF derivation failed with error code: " + result);
        }

        // Bytes 0 to 31 become the client-to-server key. Both sides get the same pair when they
        // use the same master key, serverId and keyNumber.
        byte[] clientToServerKeyBytes = Arrays.copyOfRange(derivedKey, 0, keySize);

        // Bytes 32 to 63 become the server-to-client key.
        byte[] serverToClientKeyBytes = Arrays.copyOfRange(derivedKey, keySize, derivedKey.length);

        AKey.Symmetric clientToServerKey = new HydrogenKey.Symmetric(clientToServerKeyBytes);
        AKey.Symmetric serverToClientKey = new HydrogenKey.Symmetric(serverToClientKeyBytes);

        return new PairSymKeys(clientToServerKey, serverToClientKey);
    }

    @Override
    public Sign createSign(byte[] data) {
        return new HydrogenSign(data);
    }


    @Override
    public byte[] hash(byte[] data, int outLen) {
        // Null input is hashed as an empty array, so null and empty input give the same digest.
        if (data == null) {
            data = new byte[0];
        }

        // The length is checked here, before any native call, and must be in 1 to 65535 bytes.
        if (outLen <= 0 || outLen > 0xFFFF) {
            throw new IllegalArgumentException("outLen must be in 1..65535 for HYDROGEN, got " + outLen);
        }

        byte[] out = new byte[outLen];

        // The same context constant as the KDF, so hashing and derivation share one binding
        // string.
        int result = HydrogenLib.hydro_hash_hash(out, data, KDF_CONTEXT, null);

        if (result != 0) {
            throw new IllegalStateException("Hydrogen hash failed with code " + result);
        }

        return out;
    }
}
