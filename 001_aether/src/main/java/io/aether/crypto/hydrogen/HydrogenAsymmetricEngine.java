package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.nativeLib.HydrogenLib;

import java.util.Arrays;

/**
 * Hybrid encryption: each call runs a one-way key exchange against the recipient's public key and
 * seals the data with the resulting session key. The output is a 48-byte ephemeral public key
 * followed by the symmetric engine's output, so a 10-byte message becomes 48 + 8 + 36 + 10 = 102
 * bytes.
 */
public class HydrogenAsymmetricEngine implements CryptoEngine {

    private final HydrogenLib.hydro_kx_session_keypair session_kp;
    private final HydrogenLib.hydro_kx_keypair keypair;
    private final AKey.AsymmetricPublic publicKey;
    private final AKey.AsymmetricPrivate privateKey;

    /**
     * Constructor for encryption only.
     */
    public HydrogenAsymmetricEngine(AKey.AsymmetricPublic publicKey) {
        this.publicKey = publicKey;
        this.privateKey = null;
        this.session_kp = new HydrogenLib.hydro_kx_session_keypair();
        // No secret key is passed, so this keypair serves only the sending side; decrypt refuses
        // before it would be used.
        this.keypair = new HydrogenLib.hydro_kx_keypair(publicKey.getData(), null);
    }

    /**
     * Constructor for both encryption and decryption.
     */
    public HydrogenAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.session_kp = new HydrogenLib.hydro_kx_session_keypair();
        this.keypair = new HydrogenLib.hydro_kx_keypair(publicKey.getData(), privateKey.getData());
    }

    @Override
    public byte[] encrypt(byte[] data) {
        // A null message yields an empty array, not a ciphertext, so there is no ephemeral key in
        // it for decrypt to read.
        if (data == null) {
            return new byte[0];
        }
        // --- One-way KX -> (tx, None) ---
        // Sender: derives a shared 'tx' and an ephemeral public key 'ephemeral_pk'
        byte[] ephemeral_pk = new byte[48];
        HydrogenLib.hydro_kx_n_1(session_kp, ephemeral_pk, null, publicKey.getData());

        // Use the shared 'tx' key to encrypt the actual data symmetrically
        HydrogenKey.Symmetric symmetricKey = new HydrogenKey.Symmetric(session_kp.tx);
        HydrogenSymmetricEngine symmetricEngine = new HydrogenSymmetricEngine(symmetricKey);
        byte[] encryptedData = symmetricEngine.encrypt(data);

        // Prepend the ephemeral public key to the encrypted data
        return addArray(ephemeral_pk, encryptedData);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        if (privateKey == null) {
            throw new UnsupportedOperationException("This engine is not configured for decryption.");
        }
        // Extract ephemeral public key from data
        byte[] ephemeral_pk = Arrays.copyOfRange(data, 0, 48);
        // The first 48 bytes must be exactly what encrypt prepended; everything after them goes to
        // the symmetric engine unchanged.
        byte[] in = Arrays.copyOfRange(data, 48, data.length);

        // --- One-way KX -> (None, rx) ---
        // Receiver: derives the shared 'rx' using their private key and the received ephemeral_pk
        if (0 != HydrogenLib.hydro_kx_n_2(session_kp, ephemeral_pk, null, keypair)) {
            throw new DecryptException("Failed to derive session keys for decryption.");
        }

        // Use the shared 'rx' key to decrypt the data
        HydrogenKey.Symmetric symmetricKey = new HydrogenKey.Symmetric(session_kp.rx);
        HydrogenSymmetricEngine symmetricEngine = new HydrogenSymmetricEngine(symmetricKey);
        return symmetricEngine.decrypt(in);
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }

    @Override
    public String getProviderName() {
        return "HYDROGEN";
    }

    private static byte[] addArray(byte[] first, byte[] second) {
        byte[] res = new byte[first.length + second.length];
        System.arraycopy(first, 0, res, 0, first.length);
        System.arraycopy(second, 0, res, first.length, second.length);
        return res;
    }
}
