/*
 * Provides the P-256 and AES-256-GCM primitives for a wire format: key generation, fixed-width raw
 * key encodings, symmetric packets laid out as nonce then ciphertext and tag, asymmetric packets
 * laid out as ephemeral public key, nonce, then ciphertext, context-prefixed ECDSA signatures, and
 * HKDF-SHA256 key derivation. Asymmetric encryption runs ECDH, then HKDF, then AES-GCM, and
 * decryption repeats the same steps from the packet's fields. All methods share one SecureRandom
 * and the curve parameters loaded when the class initializes. Each randomized operation has an
 * overload that takes the nonce or ephemeral key from the caller, and the random overload
 * delegates to it.
 */
package io.aether.crypto.p256;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class P256AesGcmWire {
    static final int AES_KEY_BYTES = 32;
    static final int PRIVATE_KEY_BYTES = 32;
    /**
     * A raw public key is the affine X then Y coordinate, each 32 big-endian bytes, with no
     * point-format prefix byte.
     */
    static final int PUBLIC_KEY_BYTES = 64;
    static final int NONCE_BYTES = 12;
    static final int TAG_BYTES = 16;
    /**
     * Signatures use the P1363 layout, r then s, each 32 bytes, rather than DER.
     */
    static final int SIGNATURE_BYTES = 64;

    /**
     * These labels separate the derived keys and signatures by purpose; changing any label changes
     * every key or signature made from it, so existing packets and signatures stop matching.
     */
    static final byte[] ASYMMETRIC_HKDF_SALT = "aether-p256-asym-salt-v1".getBytes(StandardCharsets.US_ASCII);
    static final byte[] ASYMMETRIC_HKDF_INFO = "aether-p256-asym-key-v1".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SERVER_HKDF_SALT = "aether-p256-server-salt-v1".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SERVER_HKDF_INFO = "aether-p256-server-keys-v1".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SIGN_CONTEXT = "aether-p256-sign-v1".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Resolved once at class load; if the provider cannot supply the curve, the class fails to
     * initialize.
     */
    private static final ECParameterSpec EC_SPEC = loadEcSpec();

    private P256AesGcmWire() {}

    static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("P-256 key generation failed", exception);
        }
    }

    static void randomBytes(byte[] output) {
        RANDOM.nextBytes(output);
    }

    /**
     * Throws ClassCastException if the key is not an EC key.
     */
    static byte[] rawPublic(PublicKey publicKey) {
        ECPublicKey ecPublic = (ECPublicKey) publicKey;
        byte[] output = new byte[PUBLIC_KEY_BYTES];
        byte[] x = fixedUnsigned(ecPublic.getW().getAffineX(), 32);
        byte[] y = fixedUnsigned(ecPublic.getW().getAffineY(), 32);
        System.arraycopy(x, 0, output, 0, 32);
        System.arraycopy(y, 0, output, 32, 32);
        return output;
    }

    static byte[] rawPrivate(PrivateKey privateKey) {
        return fixedUnsigned(((ECPrivateKey) privateKey).getS(), PRIVATE_KEY_BYTES);
    }

    static PublicKey publicKey(byte[] rawPublic) {
        requireLength(rawPublic, PUBLIC_KEY_BYTES, "P-256 public key");
        try {
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(rawPublic, 0, 32));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(rawPublic, 32, 64));
            ECPoint point = new ECPoint(x, y);
            return KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(point, EC_SPEC));
        } catch (GeneralSecurityException exception) {
            throw new IllegalArgumentException("Invalid P-256 public key", exception);
        }
    }

    /**
     * The scalar must lie in 1 to n-1, where n is the curve order; a value equal to n or above is
     * rejected here before the key factory sees it.
     */
    static PrivateKey privateKey(byte[] rawPrivate) {
        requireLength(rawPrivate, PRIVATE_KEY_BYTES, "P-256 private key");
        BigInteger scalar = new BigInteger(1, rawPrivate);
        if (scalar.signum() <= 0 || scalar.compareTo(EC_SPEC.getOrder()) >= 0) {
            throw new IllegalArgumentException("P-256 private scalar is out of range");
        }
        try {
            return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(scalar, EC_SPEC));
        } catch (GeneralSecurityException exception) {
            throw new IllegalArgumentException("Invalid P-256 private key", exception);
        }
    }

    /**
     * Output length is 12 + plaintext + 16; a 5-byte plaintext yields a 33-byte packet.
     */
    static byte[] symmetricEncrypt(byte[] key, byte[] plaintext) {
        byte[] nonce = new byte[NONCE_BYTES];
        randomBytes(nonce);
        return symmetricEncrypt(key, plaintext, nonce);
    }

    /**
     * The caller must never reuse a nonce with the same key, because GCM loses confidentiality and
     * integrity under nonce reuse.
     */
    static byte[] symmetricEncrypt(byte[] key, byte[] plaintext, byte[] nonce) {
        requireLength(key, AES_KEY_BYTES, "AES-256 key");
        requireLength(nonce, NONCE_BYTES, "AES-GCM nonce");
        try {
            byte[] ciphertext = aesGcm(Cipher.ENCRYPT_MODE, key, nonce, null, plaintext);
            return concat(nonce, ciphertext);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("AES-GCM encryption failed", exception);
        }
    }

    /**
     * Unlike encryption, failures here stay checked; a wrong key or altered packet makes the tag
     * check in doFinal throw AEADBadTagException.
     */
    static byte[] symmetricDecrypt(byte[] key, byte[] packet) throws GeneralSecurityException {
        requireLength(key, AES_KEY_BYTES, "AES-256 key");
        // 28 bytes is a nonce plus a tag, which is the packet for an empty plaintext.
        if (packet == null || packet.length < NONCE_BYTES + TAG_BYTES) {
            throw new GeneralSecurityException("AES-GCM packet is too short");
        }
        byte[] nonce = Arrays.copyOfRange(packet, 0, NONCE_BYTES);
        byte[] ciphertext = Arrays.copyOfRange(packet, NONCE_BYTES, packet.length);
        return aesGcm(Cipher.DECRYPT_MODE, key, nonce, null, ciphertext);
    }

    static byte[] asymmetricEncrypt(byte[] recipientPublic, byte[] plaintext) {
        KeyPair ephemeral = generateKeyPair();
        byte[] nonce = new byte[NONCE_BYTES];
        randomBytes(nonce);
        return asymmetricEncrypt(recipientPublic, plaintext,
                rawPublic(ephemeral.getPublic()), rawPrivate(ephemeral.getPrivate()), nonce);
    }

    /**
     * The ephemeral public key is both sent in the clear and bound as AAD, so swapping it in
     * transit fails the tag check. A 10-byte plaintext gives 64 + 12 + 10 + 16 = 102 bytes.
     */
    static byte[] asymmetricEncrypt(byte[] recipientPublic, byte[] plaintext,
                                    byte[] ephemeralPublic, byte[] ephemeralPrivate, byte[] nonce) {
        requireLength(recipientPublic, PUBLIC_KEY_BYTES, "recipient public key");
        requireLength(ephemeralPublic, PUBLIC_KEY_BYTES, "ephemeral public key");
        requireLength(ephemeralPrivate, PRIVATE_KEY_BYTES, "ephemeral private key");
        requireLength(nonce, NONCE_BYTES, "AES-GCM nonce");
        try {
            // Raw-key parsing may throw IllegalArgumentException, which is not caught here and
            // reaches the caller unwrapped.
            byte[] sharedSecret = ecdh(privateKey(ephemeralPrivate), publicKey(recipientPublic));
            byte[] key = hkdfSha256(sharedSecret, ASYMMETRIC_HKDF_SALT, ASYMMETRIC_HKDF_INFO, AES_KEY_BYTES);
            byte[] ciphertext = aesGcm(Cipher.ENCRYPT_MODE, key, nonce, ephemeralPublic, plaintext);
            return concat(ephemeralPublic, nonce, ciphertext);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("P-256 asymmetric encryption failed", exception);
        }
    }

    static byte[] asymmetricDecrypt(byte[] recipientPrivate, byte[] recipientPublic, byte[] packet)
            throws GeneralSecurityException {
        requireLength(recipientPrivate, PRIVATE_KEY_BYTES, "recipient private key");
        requireLength(recipientPublic, PUBLIC_KEY_BYTES, "recipient public key");
        // 92 bytes: ephemeral key, nonce and tag with an empty plaintext.
        int minimum = PUBLIC_KEY_BYTES + NONCE_BYTES + TAG_BYTES;
        if (packet == null || packet.length < minimum) {
            throw new GeneralSecurityException("P-256 asymmetric packet is too short");
        }
        byte[] ephemeralPublic = Arrays.copyOfRange(packet, 0, PUBLIC_KEY_BYTES);
        byte[] nonce = Arrays.copyOfRange(packet, PUBLIC_KEY_BYTES, PUBLIC_KEY_BYTES + NONCE_BYTES);
        byte[] ciphertext = Arrays.copyOfRange(packet, PUBLIC_KEY_BYTES + NONCE_BYTES, packet.length);
        // ECDH is symmetric, so the recipient's private key with the ephemeral public key gives
        // the same secret the sender got from the opposite pair.
        byte[] sharedSecret = ecdh(privateKey(recipientPrivate), publicKey(ephemeralPublic));
        byte[] key = hkdfSha256(sharedSecret, ASYMMETRIC_HKDF_SALT, ASYMMETRIC_HKDF_INFO, AES_KEY_BYTES);
        return aesGcm(Cipher.DECRYPT_MODE, key, nonce, ephemeralPublic, ciphertext);
    }

    /**
     * The context label is hashed ahead of the message, so a signature made here verifies only
     * through verify, which feeds the same prefix.
     */
    static byte[] sign(byte[] rawPrivate, byte[] message) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initSign(privateKey(rawPrivate), RANDOM);
            signature.update(SIGN_CONTEXT);
            signature.update(message);
            byte[] result = signature.sign();
            // P1363 output for P-256 is always 64 bytes, so this check guards against a provider
            // returning another form.
            requireLength(result, SIGNATURE_BYTES, "P-256 signature");
            return result;
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("P-256 signing failed", exception);
        }
    }

    /**
     * Any malformed input, including a bad raw public key that publicKey rejects with
     * IllegalArgumentException, yields false instead of an exception.
     */
    static boolean verify(byte[] rawPublic, byte[] message, byte[] signature) {
        if (signature == null || signature.length != SIGNATURE_BYTES) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(publicKey(rawPublic));
            verifier.update(SIGN_CONTEXT);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Info is the label followed by serverId and keyNumber as big-endian ints; serverId 1 and
     * keyNumber 2 append 00 00 00 01 00 00 00 02. The result is 64 bytes of HKDF output, so each
     * pair of ids gets distinct keys under one master key.
     */
    static byte[] deriveServerKeys(byte[] masterKey, int serverId, int keyNumber) {
        requireLength(masterKey, AES_KEY_BYTES, "master key");
        byte[] ids = ByteBuffer.allocate(8).putInt(serverId).putInt(keyNumber).array();
        return hkdfSha256(masterKey, SERVER_HKDF_SALT, concat(SERVER_HKDF_INFO, ids), 64);
    }

    /**
     * HKDF extract then expand: the PRK is HMAC(salt, input), and each output block is HMAC(PRK,
     * previous block, info, counter). The length limit is 255 blocks of 32 bytes, 8160 bytes, so
     * the counter always fits in one byte.
     */
    static byte[] hkdfSha256(byte[] inputKeyMaterial, byte[] salt, byte[] info, int length) {
        if (length <= 0 || length > 255 * 32) {
            throw new IllegalArgumentException("Invalid HKDF output length");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null or empty salt becomes 32 zero bytes, the hash-length default.
            byte[] effectiveSalt = salt == null || salt.length == 0 ? new byte[32] : salt;
            mac.init(new SecretKeySpec(effectiveSalt, "HmacSHA256"));
            byte[] prk = mac.doFinal(inputKeyMaterial);
            byte[] output = new byte[length];
            // The first block chains from an empty value.
            byte[] block = new byte[0];
            int offset = 0;
            int counter = 1;
            while (offset < output.length) {
                // The MAC must be re-keyed with the PRK because it was last keyed with the salt
                // for the extract step.
                mac.init(new SecretKeySpec(prk, "HmacSHA256"));
                mac.update(block);
                if (info != null) {
                    mac.update(info);
                }
                mac.update((byte) counter);
                block = mac.doFinal();
                // For length 40, the first block fills bytes 0 to 31 and only 8 bytes of the
                // second block are copied.
                int copied = Math.min(block.length, output.length - offset);
                System.arraycopy(block, 0, output, offset, copied);
                offset += copied;
                counter++;
            }
            return output;
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HKDF-SHA256 failed", exception);
        }
    }

    /**
     * Normalizes the shared X coordinate to exactly 32 bytes: a shorter secret is left-padded with
     * zeros, and a longer one keeps its last 32 bytes.
     */
    private static byte[] ecdh(PrivateKey privateKey, PublicKey publicKey) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        byte[] secret = agreement.generateSecret();
        if (secret.length == 32) {
            return secret;
        }
        if (secret.length > 32) {
            return Arrays.copyOfRange(secret, secret.length - 32, secret.length);
        }
        byte[] padded = new byte[32];
        System.arraycopy(secret, 0, padded, 32 - secret.length, secret.length);
        return padded;
    }

    private static byte[] aesGcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is appended on encrypt and checked on decrypt.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BYTES * 8, nonce));
        // Null and empty AAD are treated alike, so symmetric packets carry no AAD.
        if (aad != null && aad.length != 0) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(data);
    }

    private static ECParameterSpec loadEcSpec() {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Converts to unsigned big-endian of exactly length bytes. toByteArray is signed, so a 32-byte
     * value with its top bit set comes back as 33 bytes led by a zero, which is stripped. A value
     * under 2^248 comes back shorter and is left-padded with zeros.
     */
    private static byte[] fixedUnsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        if (bytes.length == length) {
            return bytes;
        }
        if (bytes.length == length + 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        // Reached only when the value needs more than length bytes, or is negative with a non-zero
        // sign byte.
        if (bytes.length > length) {
            throw new IllegalArgumentException("Integer does not fit fixed width");
        }
        byte[] output = new byte[length];
        System.arraycopy(bytes, 0, output, length - bytes.length, bytes.length);
        return output;
    }

    /**
     * Null fails the same way as a wrong length, with IllegalArgumentException.
     */
    private static void requireLength(byte[] value, int length, String name) {
        if (value == null || value.length != length) {
            throw new IllegalArgumentException(name + " must contain exactly " + length + " bytes");
        }
    }

    /**
     * addExact throws ArithmeticException if the combined length overflows an int; a null part
     * throws NullPointerException.
     */
    static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] part : parts) {
            total = Math.addExact(total, part.length);
        }
        byte[] output = new byte[total];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, output, offset, part.length);
            offset += part.length;
        }
        return output;
    }
}
