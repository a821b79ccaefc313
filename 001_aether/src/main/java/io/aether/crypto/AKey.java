/*
 * Common view of a provider key: its raw bytes, type and size, plus default helpers. The as*
 * methods are plain casts, so they throw ClassCastException when the key is of another kind.
 */
package io.aether.crypto;

import io.aether.utils.HexUtils;

/**
 * A key of one provider. keyToString gives "PROVIDER:TYPE:HEX", the form
 * CryptoProviderFactory.createKey(String) parses.
 */
public interface AKey extends CryptoProviderUnit {
    byte[] getData();

    KeyType getKeyType();

    int size();

    default String keyToString() {
        // Joins the provider name, key type and hex data with colons; SignedKey.toString appends
        // the sign in the same way.
        return getProviderName() + ":" + getKeyType() + ":" + HexUtils.toHexString(getData());
    }

    default SignedKey toSignedKey(Sign sign) {
        return new SignedKey(this, sign);
    }

    default AsymmetricPublic asAsymmetricPublic() {
        return (AsymmetricPublic) this;
    }

    default SignPublic asSignPublic() {
        return (SignPublic) this;
    }

    interface Symmetric extends AKey {
        CryptoEngine toCryptoEngine();
    }

    interface AsymmetricPublic extends AKey {
        CryptoEngine toCryptoEngine();
    }

    interface AsymmetricPrivate extends AKey {
    }

    interface SignPublic extends AKey {
        SignChecker toSignChecker();
    }

    interface SignPrivate extends AKey {
    }
}
