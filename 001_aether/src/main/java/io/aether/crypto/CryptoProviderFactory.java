/*
 * Keeps a static, thread-safe registry of CryptoProvider instances keyed by lower-cased library
 * name, and resolves keys, signers and sign checkers through it. Providers are added with
 * register. Every getProvider lookup first calls ModuleAutoRun.initialize with this class's name
 * before reading the map, and an unknown name throws IllegalArgumentException. The string helpers
 * take the provider from the first colon-separated part and hand the rest to that provider's
 * factory methods.
 */
package io.aether.crypto;

import io.aether.utils.HexUtils;
import io.aether.utils.ModuleAutoRun;
import io.aether.utils.flow.Flow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CryptoProviderFactory {

    private CryptoProviderFactory() {
    }

    /**
     * Both register and getProvider lower-case the name, so lookups ignore case; registering a
     * second provider under the same name replaces the first.
     */
    private static final Map<String, CryptoProvider> providers = new ConcurrentHashMap<>();

    public static void register(final CryptoProvider provider) {
        providers.put(provider.getCryptoLibName().toLowerCase(), provider);
    }

    public static CryptoProvider getProvider(final String libName) {
        ModuleAutoRun.initialize("CryptoProviderFactory");
        CryptoProvider res = providers.get(libName.toLowerCase());
        if (res==null) {
            throw new IllegalArgumentException("Provider not registered for library: " + libName);
        } else {
            return res;
        }
    }

    public static CryptoProvider getProvider(final AKey key) {
        return getProvider(key.getProviderName());
    }

    public static CryptoProvider getProvider(final Sign sign) {
        return getProvider(sign.getProviderName());
    }

    public static AKey createKey(final String providerName, final KeyType keyType, final byte[] data) {
        final CryptoProvider provider = getProvider(providerName);
        return provider.createKey(keyType, data);
    }

    /**
     * Parses 'PROVIDER:KEY_TYPE:HEX', and null or blank input returns null. Any failure is
     * rethrown as IllegalArgumentException 'Invalid admin key' wrapping the cause: the part-count
     * check, an unregistered provider or an unknown KeyType name. KeyType.valueOf is
     * case-sensitive, so 'sign_public' fails.
     */
    public static AKey createKey(final String s) {
        try {
            if (s == null || s.isBlank()) return null;

            final String[] parts = s.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid admin key string format. Expected 'PROVIDER_NAME:KEY_TYPE:DATA'");
            }

            final String providerName = parts[0];
            final KeyType keyType = KeyType.valueOf(parts[1]);
            final byte[] data = HexUtils.hexToBytes(parts[2]);

            return createKey(providerName, keyType, data);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid admin key", e);
        }
    }

    public static Flow<CryptoProvider> allFlow() {
        return Flow.flow(all());
    }

    /**
     * Set.copyOf returns an unmodifiable snapshot, so providers registered later do not appear in
     * it or in allFlow.
     */
    public static Set<CryptoProvider> all() {
       return Set.copyOf(providers.values());
    }


    /**
     * Expects 'PROVIDER:PUBLIC_HEX' and builds a signer from the public key only; null or blank
     * input returns null. With no colon, indexOf gives -1 and substring(0,-1) throws
     * StringIndexOutOfBoundsException. A second colon throws IllegalStateException carrying the
     * key part.
     */
    public static SignChecker createSignChecker(final String s) {
        if (s == null || s.isBlank()) return null;
        final int i = s.indexOf(":");
        final String providerName = s.substring(0,i);
        final String keyHex = s.substring(i+1);
        final CryptoProvider cp = getProvider(providerName);
        if (keyHex.contains(":")) throw new IllegalStateException(keyHex);
        return cp.createSigner(cp.createKey(KeyType.SIGN_PUBLIC,keyHex).asSignPublic());
    }

    /**
     * Calls each registered provider's no-argument createSigner once; duplicates are collapsed
     * according to the signers' equals.
     */
    public static Set<Signer> makeSigners() {
        final Set<Signer> res = new HashSet<>();
        for (final CryptoProvider p : all()) {
            res.add(p.createSigner());
        }
        return res;
    }

    public static Signer createSigner(final String providerName, final String publicKey, final String privateKey) {
        final CryptoProvider p = getProvider(providerName);
        return p.createSigner(p.createSignKeys(publicKey,privateKey));
    }

    /**
     * The public hex becomes an ASYMMETRIC_PUBLIC key, passed with the signer to the SignedKey
     * constructor. The private hex becomes ASYMMETRIC_PRIVATE, and the cast throws
     * ClassCastException if the provider returns another class.
     */
    public static PairAsymKeysSigned createPairKeysSigned(final String providerName, final String publicKey, final String privateKey, final Signer signer) {
        final CryptoProvider p = getProvider(providerName);
        final AKey pk = p.createKey(KeyType.ASYMMETRIC_PUBLIC,publicKey);
        return new PairAsymKeysSigned(new SignedKey(pk,signer), (AKey.AsymmetricPrivate) p.createKey(KeyType.ASYMMETRIC_PRIVATE,privateKey));
    }
}
