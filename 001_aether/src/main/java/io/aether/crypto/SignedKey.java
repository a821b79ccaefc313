/*
 * Holds a key and its sign, and takes its provider from the key.
 */
package io.aether.crypto;

import io.aether.utils.HexUtils;

/**
 * A key with a sign over its raw data. toString gives "PROVIDER:TYPE:KEY_HEX:SIGN_HEX", the form
 * CryptoProvider.createSignedKey(String) parses.
 */
public class SignedKey implements CryptoProviderUnit {
    public final AKey key;
    public final Sign sign;

    public SignedKey(final AKey key, final Sign sign) {
        this.key = key;
        this.sign = sign;
    }

    public SignedKey(final AKey key, final Signer signer) {
        // Signs the key with the given signer; a HydrogenSigner without a private key throws here.
        this(key, signer.sign(key));
    }

    public AKey getKey() {
        return key;
    }

    public Sign getSign() {
        return sign;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return key.getCryptoProvider();
    }

    @Override
    public String toString() {
        // The sign's bytes are hex-encoded after the key's own string.
        return key.keyToString() + ":" + HexUtils.toHexString(sign.getSignData());
    }
}
