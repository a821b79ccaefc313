/*
 * Checks every CryptoLib provider from CryptoProviderFactory end to end. It covers symmetric and
 * asymmetric encryption, signing and checking through text forms, deterministic key derivation,
 * and hashing. A second test checks that wrong keys, flipped bytes and foreign or altered signs
 * are refused, and a third that unknown provider names throw. Text forms built here join the
 * library name and hex data with a colon.
 */
package io.aether.crypto;

import io.aether.api.common.CryptoLib;
import io.aether.utils.HexUtils;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class CryptoProviderFactoryTest {
    static final byte[] MSG = "hello aether".getBytes(StandardCharsets.UTF_8);

    /** Every CryptoLib provider, as the library registers it, encrypts, signs, derives and hashes. */
    @ParameterizedTest
    @EnumSource(CryptoLib.class)
    void providerWorksEndToEnd(CryptoLib lib) {
        CryptoProvider p = CryptoProviderFactory.getProvider(lib.name());
        assertEquals(lib.name(), p.getCryptoLibName());

        // symmetric, with the key restored from its text form on the decrypting side
        AKey.Symmetric key = p.createSymmetricKey();
        // createKey receives only the text form, so the provider must be recovered from the
        // keyToString output itself.
        AKey.Symmetric restored = (AKey.Symmetric) CryptoProviderFactory.createKey(key.keyToString());
        assertArrayEquals(key.getData(), restored.getData());
        // Encrypting with the original key and decrypting with the restored one shows the text
        // form keeps all the key material.
        assertArrayEquals(MSG, restored.toCryptoEngine().decrypt(key.toCryptoEngine().encrypt(MSG)));

        // asymmetric: encrypt with the public key alone, decrypt with the pair
        PairAsymKeys asym = p.createAsymmetricKeys();
        byte[] sealed = asym.getPublicKey().toCryptoEngine().encrypt(MSG);
        // Decryption needs the whole pair, handed to createAsymmetricEngine, while encryption used
        // the public key alone.
        assertArrayEquals(MSG, p.createAsymmetricEngine(asym).decrypt(sealed));

        // sign, then check through the text forms of the public key, the sign and a signed key
        Signer signer = p.createSigner();
        Sign sign = signer.sign(MSG);
        // The checker is built from a string of the library name, a colon and the hex public key
        // data, and the sign is rebuilt the same way from its hex bytes.
        SignChecker checker = SignChecker.of(lib.name() + ":" + HexUtils.toHexString(signer.getPublicKey().getData()));
        assertTrue(checker.checkSign(MSG, p.createSign(lib.name() + ":" + HexUtils.toHexString(sign.getSignData()))));
        // The signed key is turned into its toString form and parsed back through createSignedKey.
        SignedKey signedKey = p.createSignedKey(new SignedKey(asym.getPublicKey(), signer).toString());
        assertArrayEquals(asym.getPublicKey().getData(), signedKey.key.getData());
        // The parsed sign must verify over the parsed key's bytes with the original signer's
        // public key.
        assertTrue(signer.getPublicKey().toSignChecker().checkSign(signedKey.key.getData(), signedKey.sign));

        // derivation is deterministic per (server, number) and gives two distinct keys
        PairSymKeys d1 = p.createKeyForServer(key, 7);
        // createKeyForServer(key, 7) must equal deriveSymmetricKeys(restored, 7, 0), so a
        // text-restored key derives the same pair.
        PairSymKeys d2 = p.deriveSymmetricKeys(restored, 7, 0);
        assertArrayEquals(d1.getClientToServer().getData(), d2.getClientToServer().getData());
        assertArrayEquals(d1.getServerToClient().getData(), d2.getServerToClient().getData());
        assertFalse(java.util.Arrays.equals(d1.getClientToServer().getData(), d1.getServerToClient().getData()));
        // Changing the number from 7 to 8 must change the client-to-server key.
        assertFalse(java.util.Arrays.equals(d1.getClientToServer().getData(), p.deriveSymmetricKeys(key, 8, 0).getClientToServer().getData()));
        assertArrayEquals(MSG, d2.getClientToServer().toCryptoEngine().decrypt(d1.getClientToServer().toCryptoEngine().encrypt(MSG)));

        // hashing is deterministic and input-sensitive
        byte[] h = p.hash(MSG, 32);
        assertEquals(32, h.length);
        // MSG.clone() has equal content in a new array, so the hash depends on the bytes alone.
        assertArrayEquals(h, p.hash(MSG.clone(), 32));
        assertFalse(java.util.Arrays.equals(h, p.hash("hello aether!".getBytes(StandardCharsets.UTF_8), 32)));
    }

    @ParameterizedTest
    @EnumSource(CryptoLib.class)
    void wrongKeysTamperingAndBadSignsAreRefused(CryptoLib lib) {
        CryptoProvider p = CryptoProviderFactory.getProvider(lib.name());

        AKey.Symmetric key = p.createSymmetricKey();
        byte[] box = key.toCryptoEngine().encrypt(MSG);
        // Decryption with an unrelated symmetric key must throw DecryptException.
        assertThrows(DecryptException.class, () -> p.createSymmetricKey().toCryptoEngine().decrypt(box));
        // Flipping one bit of the last byte must also make decryption throw.
        assertThrows(DecryptException.class, () -> key.toCryptoEngine().decrypt(flipLast(box)));

        PairAsymKeys asym = p.createAsymmetricKeys();
        byte[] sealed = asym.getPublicKey().toCryptoEngine().encrypt(MSG);
        PairAsymKeys other = p.createAsymmetricKeys();
        assertThrows(DecryptException.class,
                () -> p.createAsymmetricEngine(other.getPrivateKey(), asym.getPublicKey()).decrypt(sealed));
        assertThrows(DecryptException.class, () -> p.createAsymmetricEngine(asym).decrypt(flipLast(sealed)));

        Signer signer = p.createSigner();
        Sign sign = signer.sign(MSG);
        assertFalse(signer.checkSign("hello aether?".getBytes(StandardCharsets.UTF_8), sign));
        // Another signer's public key must reject the sign.
        assertFalse(p.createSigner().checkSign(MSG, sign));
        assertFalse(signer.checkSign(MSG, p.createSign(flipLast(sign.getSignData()))));
    }

    @Test
    void unknownProviderIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> CryptoProviderFactory.getProvider("NO_SUCH_LIB"));
        // Unknown library names are refused both by getProvider and inside a key's text form.
        assertThrows(IllegalArgumentException.class, () -> CryptoProviderFactory.createKey("NO_SUCH_LIB:SYMMETRIC:00"));
    }

    /**
     * Copies data and flips the lowest bit of its last byte. data must be non-empty, or the index
     * is out of range.
     */
    static byte[] flipLast(byte[] data) {
        byte[] res = data.clone();
        res[res.length - 1] ^= 1;
        return res;
    }
}
