/*
 * Encrypts data to a recipient public key with libsodium sealed boxes and, when a private key is
 * also supplied, opens such boxes again. Encrypting needs only the public key. Decrypting needs
 * both keys, so an engine built with the public-key-only constructor throws on decrypt. In both
 * directions, null or empty input gives an empty array, and output size is derived from a fixed
 * 48-byte overhead.
 */
package io.aether.crypto.sodium;

import com.goterl.lazysodium.SodiumJava;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;

import org.jetbrains.annotations.NotNull;

public class SodiumAsymmetricEngine implements CryptoEngine {
    private static final SodiumJava SODIUM = new SodiumJava();

    private final AKey.AsymmetricPublic publicKey;
    private final AKey.AsymmetricPrivate privateKey;

    public SodiumAsymmetricEngine(AKey.AsymmetricPublic publicKey) {
        this.publicKey = publicKey;
        this.privateKey = null;
    }

    public SodiumAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public byte @NotNull [] encrypt(byte @NotNull [] dataBytes) {
        if (dataBytes == null || dataBytes.length == 0) return new byte[0];

        // The 48 bytes are the sealed-box overhead: a 32-byte ephemeral public key plus a 16-byte
        // MAC. For example, 10 input bytes give 58 output bytes.
        var outputSize = 48 + dataBytes.length;

        var output = new byte[outputSize];

        int result = SODIUM.crypto_box_seal(output, dataBytes, dataBytes.length, publicKey.getData());

        if (result != 0) {
            throw new EncryptException("Encrypt exception");
        }

        return output;
    }

    @Override
    public byte @NotNull [] decrypt(byte @NotNull [] dataBytes) {
        if (privateKey == null) throw new UnsupportedOperationException("This engine is not configured for decryption.");

        if (dataBytes == null || dataBytes.length == 0) return new byte[0];

        // Anything shorter than the overhead cannot be a sealed box. Rejecting it here also keeps
        // the output size below from going negative.
        if (dataBytes.length < 48) {
            throw new DecryptException("Decrypt exception");
        }

        var outputSize = dataBytes.length - 48;

        var output = new byte[outputSize];

        // Opening a sealed box takes the recipient public key as well as the private key, so both
        // must belong to the same pair.
        int result = SODIUM.crypto_box_seal_open(output, dataBytes, dataBytes.length, publicKey.getData(), privateKey.getData());

        if (result != 0) {
            throw new DecryptException("Decrypt exception");
        }

        return output;
    }

    @Override
    public String getProviderName() {
        return "SODIUM";
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }
}
