/*
 * Encrypts and decrypts with ChaCha20-Poly1305 AEAD under one symmetric key, drawing nonces from a
 * per-engine Nonce counter that starts at a random value. Each encrypt turns the next counter
 * value into an 8-byte little-endian nonce and appends it after the ciphertext and its 16-byte
 * tag. Decrypt reads the nonce back from the last 8 bytes. No associated data is authenticated. In
 * both directions, null or empty input yields an empty array.
 */
package io.aether.crypto.sodium;

import com.goterl.lazysodium.SodiumJava;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;
import io.aether.utils.DataUtils;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class SodiumSymmetricEngine implements CryptoEngine {
    private static final SodiumJava SODIUM = new SodiumJava();

    private final AKey.Symmetric key;
    private final Nonce nonce;


    public SodiumSymmetricEngine(AKey.Symmetric key) {
        this.key = key;
        this.nonce = new Nonce();
    }

    @Override
    public byte @NotNull [] encrypt(byte @NotNull [] data) {
        if (data == null || data.length == 0) return new byte[0];

        // output = message_length + mac + nonce_length

        int outSize = data.length + 16;
        // outSize covers the ciphertext plus the tag, and the extra 8 bytes hold the nonce. For
        // example, 10 input bytes give 26 + 8 = 34 bytes.
        byte[] output = new byte[outSize + 8];
        // incrementAndGet is atomic, so concurrent encrypt calls on one engine each receive a
        // different counter value.
        long currentNonce = nonce.incAndGet();

        byte[] nonceBuf = new byte[8];
        DataUtils.writeLongLE(nonceBuf, 0, currentNonce);


        int result = SODIUM.crypto_aead_chacha20poly1305_encrypt(output, new long[1], data, data.length, null, 0L, null, nonceBuf, key.getData());

        if (result != 0) {
            throw new EncryptException("Encrypt exception");
        }

        // The nonce is written into the 8 trailing bytes that the cipher call leaves past the
        // ciphertext and tag.
        System.arraycopy(nonceBuf, 0, output, outSize, 8);

        return output;
    }

    @Override
    public byte @NotNull [] decrypt(byte @NotNull [] data) {
        if (data == null || data.length == 0) return new byte[0];

        // Input shorter than tag plus nonce cannot be valid. This check also keeps outSize from
        // going negative.
        if (data.length < 16 + 8) {
            throw new DecryptException("Decrypt exception");
        }

        var outSize = data.length - 16 - 8;
        byte[] output = new byte[outSize];

        var length = new long[1];

        // the nonce is stored in the last 8 bytes of the input
        long nonceValue = DataUtils.readLongLE(data, data.length - 8);

        byte[] nonceBuf = new byte[8];
        DataUtils.writeLongLE(nonceBuf, 0, nonceValue);

        // Only the bytes before the trailing nonce are passed as ciphertext. The library checks
        // the tag and stores the plaintext length in length[0].
        int result = SODIUM.crypto_aead_chacha20poly1305_decrypt(output, length, null, data, data.length - 8, null, 0L, nonceBuf, key.getData());

        if (result == -1) {
            throw new DecryptException("Decrypt exception");
        }

        // Trims the result when the reported plaintext length differs from the preallocated size.
        if (output.length != length[0]) {
            return Arrays.copyOf(output, (int) length[0]);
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
