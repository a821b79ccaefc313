package io.aether.crypto;

public interface Signer extends SignChecker {
    Sign sign(byte[] data);


    /**
     * Signs the raw data of the given key.
     * @param otherKey key to sign
     * @return Sign
     */
    default Sign sign(final AKey otherKey) {
        // Only the key's raw bytes are signed; its provider and type are not covered.
        return sign(otherKey.getData());
    }

}
