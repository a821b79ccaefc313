/*
 * Encrypts and decrypts with a Hydrogen secretbox under a single symmetric key. Each message is
 * framed as an 8-byte little-endian message id followed by the secretbox output, which is 36 bytes
 * longer than the plaintext. The id starts at a random value for each engine and goes up by one
 * for each encrypt. Decrypt reads the id from the frame and passes it back to the library, so the
 * receiver keeps no counter state.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;
import io.aether.nativeLib.HydrogenLib;
import io.aether.utils.DataUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class HydrogenSymmetricEngine implements CryptoEngine{
    private final AKey.Symmetric key;
    /**
     * An AtomicLong, so concurrent encrypt calls each get a distinct id; incrementAndGet wraps
     * past Long.MAX_VALUE.
     */
    private final AtomicLong msgId;
    private static final SecureRandom RANDOM = new SecureRandom();

    public HydrogenSymmetricEngine(AKey.Symmetric key) {
        this.key = key;

        this.msgId = new AtomicLong(RANDOM.nextLong());
    }

    @Override
    public byte[] encrypt(byte[] data) {
        // Null yields an empty array rather than a frame, and decrypt rejects an empty array
        // because it is shorter than 44 bytes.
        if(data==null) return new byte[0];

        long currentMsgId = msgId.incrementAndGet();
        // For example, a 10-byte plaintext gives 8 + 10 + 36 = 54 bytes.
        byte[] result = new byte[8 + data.length + 36]; // msgId + ciphertext with header

        DataUtils.writeLongLE(result,0,currentMsgId);
        byte[] encryptedOutputBuffer = new byte[data.length + 36]; // ciphertext with header
        if( 0 !=  HydrogenLib.hydro_secretbox_encrypt(
                encryptedOutputBuffer,
                data,
                currentMsgId,
                HydrogenKey.HYDROGEN_LIB_CTX,
                key.getData()
        )) {
            throw new EncryptException();
        }

        System.arraycopy(encryptedOutputBuffer,0,result,8,encryptedOutputBuffer.length);

        return result;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        // 44 bytes is the smallest frame, which holds an empty plaintext.
        if (data.length < 8 + 36) { // msgId + header
            throw new DecryptException("Invalid data length. Missing msgId or header.");
        }// 1. Extract msgId from the beginning of the data
        long currentMsgId = DataUtils.readLongLE(data,0);

        // 2. Extract the actual encrypted data
        byte[] encryptedData = Arrays.copyOfRange(data, 8, data.length);

        // The plaintext length is the ciphertext length minus the 36-byte header. A nonzero native
        // result throws, so a wrong key, id or context gives no output.
        byte[] result = new byte[encryptedData.length - 36];
        if (0 != HydrogenLib.hydro_secretbox_decrypt(
                result,
                encryptedData,
                currentMsgId,
                HydrogenKey.HYDROGEN_LIB_CTX,
                key.getData()
        )) {
            throw new DecryptException();
        }

        return result;
    }

    @Override
    public String getProviderName() {
        return "HYDROGEN";
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }
}
