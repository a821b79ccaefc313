// Stand-in for the native libhydrogen binding (no registry serves it); see the class comment and README.md.
package io.aether.nativeLib;

import com.goterl.lazysodium.SodiumJava;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the binding to the native libhydrogen library, which no package registry serves.
 * It offers the structs and functions io.aether.crypto.hydrogen calls, with libhydrogen's sizes
 * (kx keys 32 bytes, kx N packet 48, sign public key 32, sign secret key 64, signature 64,
 * secretbox key 32 and header 36, kdf key 32, contexts 8), and does the real work on libsodium
 * (lazysodium's SodiumJava): X25519 for the key exchange, Ed25519 for signatures,
 * XChaCha20-Poly1305 for the secret box, BLAKE2b for key derivation and hashing. Its bytes differ
 * from libhydrogen's, so it talks only to itself. Functions return 0 on success and -1 on failure.
 */
public final class HydrogenLib {
    private static final SodiumJava SODIUM = new SodiumJava();
    private static final int KX_KEY_BYTES = 32;
    private static final int KX_MAC_BYTES = 16;
    private static final int SECRETBOX_NONCE_BYTES = 20;
    private static final int SECRETBOX_MAC_BYTES = 16;
    private static final byte[] KX_LABEL = "hydro-kx-N".getBytes(StandardCharsets.US_ASCII);

    private HydrogenLib() {
    }

    public static class hydro_kx_keypair {
        public byte[] pk = new byte[KX_KEY_BYTES];
        public byte[] sk = new byte[KX_KEY_BYTES];

        public hydro_kx_keypair() {
        }

        /**
         * sk may be null for a keypair that only names the peer.
         */
        public hydro_kx_keypair(byte[] pk, byte[] sk) {
            this.pk = pk;
            this.sk = sk;
        }
    }

    public static class hydro_kx_session_keypair {
        public byte[] rx = new byte[KX_KEY_BYTES];
        public byte[] tx = new byte[KX_KEY_BYTES];
    }

    public static class hydro_sign_keypair {
        public byte[] pk = new byte[32];
        public byte[] sk = new byte[64];
    }

    public static void hydro_kx_keygen(hydro_kx_keypair kp) {
        SODIUM.crypto_box_keypair(kp.pk, kp.sk);
    }

    /**
     * Initiator of the one-way N exchange: writes an ephemeral public key and a MAC (48 bytes) to
     * packet1 and the session keys to kp; kp.tx equals the responder's kp.rx.
     */
    public static int hydro_kx_n_1(hydro_kx_session_keypair kp, byte[] packet1, byte[] psk, byte[] peerStaticPk) {
        if (packet1 == null || packet1.length < KX_KEY_BYTES + KX_MAC_BYTES || peerStaticPk == null || peerStaticPk.length != KX_KEY_BYTES) {
            return -1;
        }
        byte[] ePk = new byte[KX_KEY_BYTES];
        byte[] eSk = new byte[KX_KEY_BYTES];
        SODIUM.crypto_box_keypair(ePk, eSk);
        byte[] shared = new byte[KX_KEY_BYTES];
        if (SODIUM.crypto_scalarmult(shared, eSk, peerStaticPk) != 0) {
            return -1;
        }
        byte[] keys = kxKeys(shared, ePk, peerStaticPk, psk);
        System.arraycopy(ePk, 0, packet1, 0, KX_KEY_BYTES);
        System.arraycopy(keys, 64, packet1, KX_KEY_BYTES, KX_MAC_BYTES);
        System.arraycopy(keys, 0, kp.tx, 0, KX_KEY_BYTES);
        System.arraycopy(keys, KX_KEY_BYTES, kp.rx, 0, KX_KEY_BYTES);
        return 0;
    }

    /**
     * Responder of the N exchange: checks the MAC of packet1 with its static keypair and writes
     * the session keys (rx, tx swapped against the initiator) to kp.
     */
    public static int hydro_kx_n_2(hydro_kx_session_keypair kp, byte[] packet1, byte[] psk, hydro_kx_keypair staticKp) {
        if (packet1 == null || packet1.length < KX_KEY_BYTES + KX_MAC_BYTES || staticKp.sk == null || staticKp.sk.length != KX_KEY_BYTES) {
            return -1;
        }
        byte[] ePk = new byte[KX_KEY_BYTES];
        System.arraycopy(packet1, 0, ePk, 0, KX_KEY_BYTES);
        byte[] shared = new byte[KX_KEY_BYTES];
        if (SODIUM.crypto_scalarmult(shared, staticKp.sk, ePk) != 0) {
            return -1;
        }
        byte[] keys = kxKeys(shared, ePk, staticKp.pk, psk);
        byte[] mac = new byte[KX_MAC_BYTES];
        System.arraycopy(packet1, KX_KEY_BYTES, mac, 0, KX_MAC_BYTES);
        byte[] expected = new byte[KX_MAC_BYTES];
        System.arraycopy(keys, 64, expected, 0, KX_MAC_BYTES);
        if (!MessageDigest.isEqual(mac, expected)) {
            return -1;
        }
        System.arraycopy(keys, 0, kp.rx, 0, KX_KEY_BYTES);
        System.arraycopy(keys, KX_KEY_BYTES, kp.tx, 0, KX_KEY_BYTES);
        return 0;
    }

    /**
     * 80 bytes: initiator tx (32), initiator rx (32), packet MAC (16), all bound to the shared
     * secret, both public keys and the optional pre-shared key.
     */
    private static byte[] kxKeys(byte[] shared, byte[] ePk, byte[] staticPk, byte[] psk) {
        byte[] in = concat(KX_LABEL, shared, ePk, staticPk, psk == null ? new byte[0] : psk);
        byte[] seed = new byte[64];
        SODIUM.crypto_generichash(seed, seed.length, in, in.length, null, 0);
        byte[] out = new byte[80];
        blake2bExpand(out, seed);
        return out;
    }

    public static void hydro_sign_keygen(hydro_sign_keypair kp) {
        SODIUM.crypto_sign_keypair(kp.pk, kp.sk);
    }

    /**
     * Ed25519 over ctx (8 bytes) followed by the message; csig gets 64 bytes.
     */
    public static int hydro_sign_create(byte[] csig, byte[] m, byte[] ctx, byte[] sk) {
        if (csig == null || csig.length != 64 || sk == null || sk.length != 64) {
            return -1;
        }
        byte[] msg = concat(ctx, m);
        return SODIUM.crypto_sign_detached(csig, null, msg, msg.length, sk) == 0 ? 0 : -1;
    }

    public static int hydro_sign_verify(byte[] csig, byte[] m, byte[] ctx, byte[] pk) {
        if (csig == null || csig.length != 64 || pk == null || pk.length != 32) {
            return -1;
        }
        byte[] msg = concat(ctx, m);
        return SODIUM.crypto_sign_verify_detached(csig, msg, msg.length, pk) == 0 ? 0 : -1;
    }

    public static void hydro_secretbox_keygen(byte[] key) {
        SODIUM.randombytes_buf(key, key.length);
    }

    /**
     * c gets a 36-byte header (20-byte random nonce, 16-byte MAC) plus the ciphertext of m; the
     * box is bound to the key, msgId and ctx.
     */
    public static int hydro_secretbox_encrypt(byte[] c, byte[] m, long msgId, byte[] ctx, byte[] key) {
        if (c == null || c.length != m.length + SECRETBOX_NONCE_BYTES + SECRETBOX_MAC_BYTES || key == null || key.length != 32) {
            return -1;
        }
        byte[] nonce = new byte[24];
        SODIUM.randombytes_buf(nonce, SECRETBOX_NONCE_BYTES);
        byte[] sealed = new byte[m.length + SECRETBOX_MAC_BYTES];
        byte[] ad = secretboxAd(msgId, ctx);
        if (SODIUM.crypto_aead_xchacha20poly1305_ietf_encrypt(sealed, null, m, m.length, ad, ad.length, null, nonce, key) != 0) {
            return -1;
        }
        System.arraycopy(nonce, 0, c, 0, SECRETBOX_NONCE_BYTES);
        System.arraycopy(sealed, 0, c, SECRETBOX_NONCE_BYTES, sealed.length);
        return 0;
    }

    public static int hydro_secretbox_decrypt(byte[] m, byte[] c, long msgId, byte[] ctx, byte[] key) {
        if (c == null || c.length < SECRETBOX_NONCE_BYTES + SECRETBOX_MAC_BYTES || m == null
                || m.length != c.length - SECRETBOX_NONCE_BYTES - SECRETBOX_MAC_BYTES || key == null || key.length != 32) {
            return -1;
        }
        byte[] nonce = new byte[24];
        System.arraycopy(c, 0, nonce, 0, SECRETBOX_NONCE_BYTES);
        byte[] sealed = new byte[c.length - SECRETBOX_NONCE_BYTES];
        System.arraycopy(c, SECRETBOX_NONCE_BYTES, sealed, 0, sealed.length);
        byte[] ad = secretboxAd(msgId, ctx);
        return SODIUM.crypto_aead_xchacha20poly1305_ietf_decrypt(m, null, null, sealed, sealed.length, ad, ad.length, nonce, key) == 0 ? 0 : -1;
    }

    private static byte[] secretboxAd(long msgId, byte[] ctx) {
        byte[] id = new byte[8];
        for (int i = 0; i < 8; i++) {
            id[i] = (byte) (msgId >>> (8 * i));
        }
        return concat(ctx, id);
    }

    /**
     * BLAKE2b key derivation (libsodium's crypto_kdf), subkey of 16..64 bytes.
     */
    public static int hydro_kdf_derive_from_key(byte[] subkey, long subkeyId, byte[] ctx, byte[] key) {
        if (subkey == null || subkey.length < 16 || subkey.length > 64 || ctx == null || ctx.length != 8 || key == null || key.length != 32) {
            return -1;
        }
        return SODIUM.crypto_kdf_derive_from_key(subkey, subkey.length, subkeyId, ctx, key) == 0 ? 0 : -1;
    }

    /**
     * Hash of any output length, keyed when key is not null: a BLAKE2b seed over ctx, the output
     * length and the input, expanded block by block.
     */
    public static int hydro_hash_hash(byte[] out, byte[] in, byte[] ctx, byte[] key) {
        if (out == null || out.length == 0 || out.length > 0xFFFF || (key != null && (key.length < 16 || key.length > 64))) {
            return -1;
        }
        byte[] len = {(byte) out.length, (byte) (out.length >>> 8)};
        byte[] msg = concat(ctx, len, in);
        byte[] seed = new byte[64];
        if (SODIUM.crypto_generichash(seed, seed.length, msg, msg.length, key, key == null ? 0 : key.length) != 0) {
            return -1;
        }
        blake2bExpand(out, seed);
        return 0;
    }

    /**
     * Fills out with BLAKE2b(key = seed, counter) blocks of 64 bytes.
     */
    private static void blake2bExpand(byte[] out, byte[] seed) {
        byte[] block = new byte[64];
        for (int offset = 0, counter = 0; offset < out.length; offset += 64, counter++) {
            byte[] c = {(byte) counter, (byte) (counter >>> 8), (byte) (counter >>> 16), (byte) (counter >>> 24)};
            SODIUM.crypto_generichash(block, block.length, c, c.length, seed, seed.length);
            System.arraycopy(block, 0, out, offset, Math.min(64, out.length - offset));
        }
    }

    private static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] p : parts) {
            total += p == null ? 0 : p.length;
        }
        byte[] res = new byte[total];
        int offset = 0;
        for (byte[] p : parts) {
            if (p != null) {
                System.arraycopy(p, 0, res, offset, p.length);
                offset += p.length;
            }
        }
        return res;
    }
}
