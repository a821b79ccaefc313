package io.aether.crypto;

import io.aether.utils.HexUtils;

public interface CryptoProvider {

    /**
     * The name of the crypto library this provider implements. It is used as
     * the provider prefix in key and sign strings.
     *
     * @return Library name.
     */
    String getCryptoLibName();

    /**
     * The default throws, so callers get UnsupportedOperationException unless the provider
     * overrides this.
     */
    default byte[] hash(byte[] data, int outLen) {
        throw new UnsupportedOperationException("CryptoProvider " + getCryptoLibName() + " does not implement hash()");
    }

    /**
     * key generation. Create asymmetric key pair.
     *
     * @return New pair of keys.
     */
    PairAsymKeys createAsymmetricKeys();

    /**
     * key generation. Create symmetric key.
     *
     * @return New key.
     */
    AKey.Symmetric createSymmetricKey();

    /**
     * key generation. Create signing key pair  ( for Signer and SignChecker ).
     *
     * @return New pair of signing keys.
     */
    PairSignKeys createSignKeys();


    /**
     * @param data Signed key in the form "PROVIDER:TYPE:KEY_DATA:SIGN_DATA" ('|' is accepted in place of ':')
     * @return SignedKey
     */

    default SignedKey createSignedKey(String data) {
        // Any '|' becomes ':' first, so either separator works, even mixed in one string.
        final String nData = data.replace('|',':');
        final String[] parts = nData.split(":");
        String currentProviderName = getCryptoLibName();
        // String.split drops trailing empty parts, so "P:TYPE:KEY:" yields 3 parts and is rejected
        // here.
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid signed key string format. Expected 4 parts: PROVIDER:TYPE:KEY_DATA:SIGN_DATA.");
        }
        // The comparison is case-sensitive, while CryptoProviderFactory lookups ignore case.
        if (!parts[0].equals(currentProviderName)) {
            throw new IllegalArgumentException("Key provider '" + parts[0] + "' must match the current provider: " + currentProviderName);
        }
        // Rebuilds the key and sign strings with the provider prefix, e.g. "P|SIGN_PUBLIC|aa|bb"
        // gives key "P:SIGN_PUBLIC:aa" and sign "P:bb".
        final String keyString = parts[0]+":"+parts[1]+":"+parts[2];
        AKey key = createKey(keyString);
        final String signString = parts[0]+":"+parts[3] ;
        Sign sign = createSign(signString);
        return new SignedKey(key,sign);
    }

    default PairSignKeys createSignKeys(byte[] publicKey, byte[] privateKey) {
        // Each half is created with its own type, and each result is cast to the matching sign key
        // class.
        return new PairSignKeys((AKey.SignPublic)createKey(KeyType.SIGN_PUBLIC,publicKey),
                (AKey.SignPrivate)createKey(KeyType.SIGN_PRIVATE,privateKey));
    }


    /**
     * @param publicKey  Hex-encoded public key.
     * @param privateKey Hex-encoded private key.
     * @return PairSignKeys
     */
    default PairSignKeys createSignKeys(final String publicKey, final String privateKey) {
        // Both arguments are hex text, decoded here before building the pair.
        return createSignKeys(HexUtils.hexToBytes(publicKey),HexUtils.hexToBytes(privateKey));
    }


    /**
     * Factory for Signer implementations. {@link Signer} is used to sign
     * data and verify signatures.
     *
     * @param keyPair Pair of signing keys.
     * @return Signer instance.
     */
    Signer createSigner(PairSignKeys keyPair);

    /**
     * Factory for Signer implementations. {@link Signer} is used to sign
     * data and verify signatures.
     *
     * @param pub  Public key.
     * @param priv Private key.
     * @return Signer instance.
     */
    Signer createSigner(AKey.SignPublic pub, AKey.SignPrivate priv);


    /**
     * Factory for {@link Signer} implementation, with a public key only.
     *
     * @param pub Public key.
     * @return Signer instance.
     */
    Signer createSigner(AKey.SignPublic pub);

    /**
     * Factory for {@link CryptoEngine} implementations, symmetric algorithms.
     *
     * @param key {@link AKey.Symmetric} key.
     * @return {@link CryptoEngine} instance.
     */
    CryptoEngine createSymmetricEngine(AKey.Symmetric key);

    /**
     * Factory for {@link CryptoEngine} implementations, Asymmetric algorithms.
     *
     * @param pub {@link AKey.AsymmetricPublic} key.
     * @return {@link CryptoEngine} instance.
     */
    CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic pub);

    /**
     * Factory for {@link CryptoEngine} implementations, Asymmetric algorithms.
     *
     * @param priv {@link AKey.AsymmetricPrivate} key.
     * @param pub  {@link AKey.AsymmetricPublic} key.
     * @return {@link CryptoEngine} instance.
     */
    CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate priv,
                                        AKey.AsymmetricPublic pub);

    /**
     * Factory for {@link CryptoEngine} implementations, Asymmetric algorithms.
     *
     * @param keys {@link PairAsymKeys} key pair.
     * @return {@link CryptoEngine} instance.
     */
    CryptoEngine createAsymmetricEngine(PairAsymKeys keys);

    <T extends AKey> T createKey(KeyType type, byte[] data);

    <T extends AKey> T createKey(String string);

    /**
     * Create a signed key from raw key bytes and raw signature bytes.
     *
     * @param type Key type.
     * @param key  Key data.
     * @param sign Signature data.
     * @return Signed key.
     */
    
    default SignedKey createSignedKey(KeyType type,byte[] key, byte[] sign) {
        // The key type comes from the caller, and the signature is created from raw bytes rather
        // than a string.
        AKey k = createKey(type,key);
        return k.toSignedKey(createSign(sign));
    }

    Sign createSign(String string);

    Sign createSign(byte[] sign);

    /**
     * Derives a pair of symmetric keys from the master key.
     *
     * @param master Master key.
     * @param from   First derivation id.
     * @param to     Second derivation id.
     * @return Pair of symmetric keys.
     */

    PairSymKeys deriveSymmetricKeys(AKey.Symmetric master, int from, int to);


    /**
     *
     * @param master Master key.
     * @param sid    Server id.
     * @return Pair of symmetric keys for client and server.
     */

    default PairSymKeys createKeyForServer(AKey.Symmetric master, int sid) {
        // The server id is always the first derivation id, and the second is always 0.
        return deriveSymmetricKeys(master,sid,0);
    }

    AKey.SignPublic createSignPublicKey(final byte[] data);

    AKey.SignPrivate createSignPrivateKey(final byte[] data);

    /**
     * @param text Either "PUBLIC_KEY_STRING|PRIVATE_KEY_STRING", "PROVIDER:PUBLIC_HEX[:PRIVATE_HEX]"
     *             or "PUBLIC_HEX[:PRIVATE_HEX]"
     * @return PairSignKeys
     */
    default PairSignKeys createSignKeys(final String text) {
        // The '|' form takes precedence, and each half must be a full key string parsed by
        // createKey(String).
        if (text.contains("|")) {
            final String[] parts = text.split("\\|");
            // A trailing empty half is dropped by split, so "pub|" gives 1 part and is rejected.
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid PairSignKeys format with '|' separator. Expected: PUBLIC_KEY_STRING|PRIVATE_KEY_STRING.");
            }
            AKey.SignPublic publicKey = (AKey.SignPublic) createKey(parts[0]);
            AKey.SignPrivate privateKey = (AKey.SignPrivate) createKey(parts[1]);
            return new PairSignKeys(publicKey, privateKey);
        }
        final String[] tt = text.split(":");
        final String currentProviderName = getCryptoLibName();
        // The prefix form is recognised only on an exact, case-sensitive name match. A 2-part
        // string with any other first part is read as PUBLIC_HEX:PRIVATE_HEX instead.
        if (tt.length >= 2 && tt.length <= 3 && tt[0].equals(currentProviderName)) {
            final AKey.SignPublic keyPublic = createSignPublicKey(HexUtils.hexToBytes(tt[1]));
            if (tt.length == 3) {
                final AKey.SignPrivate keyPrivate = createSignPrivateKey(HexUtils.hexToBytes(tt[2]));
                return new PairSignKeys(keyPublic, keyPrivate);
            } else {
                // With no private part, the pair has a null private key.
                return new PairSignKeys(keyPublic, null);
            }
        } else if (tt.length >= 1 && tt.length <= 2) {
            final AKey.SignPublic keyPublic = createSignPublicKey(HexUtils.hexToBytes(tt[0]));
            if (tt.length > 1) {
                final AKey.SignPrivate keyPrivate = createSignPrivateKey(HexUtils.hexToBytes(tt[1]));
                return new PairSignKeys(keyPublic, keyPrivate);
            } else {
                return new PairSignKeys(keyPublic, null);
            }
        } else {
            // Reached for 4 or more parts, or for 3 parts whose first part is not this provider's
            // name.
            throw new IllegalArgumentException(
                    "Invalid raw hex key pair format. Expected 1 or 2 parts, found " + tt.length);
        }

    }

    AKey.Symmetric createSymmetricKey(final byte[] data);

    /**
     *
     * @return New Signer with new keys
     */
    default Signer createSigner() {
        // Generates fresh sign keys on every call.
        return createSigner(createSignKeys());
    }


    /**
     *
     * @param type type of key
     * @param publicKey hex-encoded key data
     * @return Key of the given type
     */

    default <T extends AKey> T createKey(KeyType type, String publicKey) {
        // The key data is hex text, decoded before delegating.
        return createKey(type,HexUtils.hexToBytes(publicKey));
    }
}
