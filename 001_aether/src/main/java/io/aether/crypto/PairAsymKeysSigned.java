/*
 * Pairs a signed asymmetric public key with an optional private key, and turns the pair into and
 * out of a colon-separated hex string. The provider name and provider both come from the signed
 * public key. toString writes 'PROVIDER:PUBLIC_HEX:SIGN_HEX[:PRIVATE_HEX]', and of reads that same
 * layout.
 */
package io.aether.crypto;

import io.aether.utils.HexUtils;

public class PairAsymKeysSigned implements PairKeys {
    final public SignedKey publicKey;
    final public AKey.AsymmetricPrivate privateKey;

    public PairAsymKeysSigned(final SignedKey publicKey,
                       final AKey.AsymmetricPrivate privateKey) {
        // Only the public key's type is checked. A null privateKey is accepted and left out of
        // toString, while a null publicKey throws NullPointerException on the field access.
        if (!(publicKey.key instanceof AKey.AsymmetricPublic))
            throw new IllegalArgumentException("Public key is bad: " + publicKey);
        this.publicKey =  publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public String getProviderName() {
        return publicKey.getProviderName();
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return publicKey.getCryptoProvider();
    }

    @Override
    public AKey.AsymmetricPrivate getPrivateKey() {
        return privateKey;
    }


    public SignedKey getPublicKeySigned() {
        return publicKey;
    }

    @Override
    public AKey.AsymmetricPublic getPublicKey() {
        // The cast cannot fail, because the constructor rejected any key that is not
        // AsymmetricPublic and the field is final.
        return (AKey.AsymmetricPublic) publicKey.key;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getProviderName()).append(":");
        sb.append(HexUtils.toHexString(getPublicKey().getData())).append(":");
        sb.append(HexUtils.toHexString(publicKey.sign.getSignData()));
        if (privateKey!=null) {
            sb.append(":").append(HexUtils.toHexString(privateKey.getData()));
        }
        return sb.toString();
    }

    /**
     * For example, 'PROVIDER:AB:CD' gives a pair with no private key, and 'PROVIDER:AB:CD:EF' adds
     * one; parts after the fourth are ignored. An IllegalArgumentException, from the part-count
     * check or an unregistered provider, becomes an IllegalStateException with the length/format
     * message. Any other exception becomes one with the generic message.
     */
    public static PairAsymKeysSigned of(final String k) {
        try {
            final String[] kk = k.split(":");
            if (kk.length < 3) {
                throw new IllegalArgumentException("Invalid key string format. Expected at least 3 parts (Provider:PublicKey:Signature) but got " + kk.length);
            }
            final String cpName = kk[0];
            final CryptoProvider cp = CryptoProviderFactory.getProvider(cpName);
            final byte[] publicKeyData = HexUtils.hexToBytes(kk[1]);
            final byte[] signatureData = HexUtils.hexToBytes(kk[2]);
            final SignedKey signedKey = cp.createSignedKey(KeyType.ASYMMETRIC_PUBLIC, publicKeyData, signatureData);
            AKey.AsymmetricPrivate privateKey = null;
            if (kk.length > 3) {
                final byte[] privateKeyData = HexUtils.hexToBytes(kk[3]);
                privateKey = (AKey.AsymmetricPrivate)cp.createKey(KeyType.ASYMMETRIC_PRIVATE, privateKeyData);
            }
            return new PairAsymKeysSigned(signedKey, privateKey);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Parse exception for key string (Invalid data length or format)", e);
        } catch (Exception e) {
            throw new IllegalStateException("Parse exception for key string", e);
        }
    }

}
