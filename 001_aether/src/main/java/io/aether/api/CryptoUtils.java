/*
 * Converts key and signature objects between the io.aether.api.common classes and the
 * provider-backed io.aether.crypto classes, in both directions. Going toward io.aether.crypto, the
 * concrete class, tested with instanceof, picks a provider name (SODIUM, HYDROGEN or P256_AES_GCM)
 * and a KeyType, and that provider builds the object from the raw bytes. Going the other way, the
 * lower-cased provider name and the key type pick the concrete class, which wraps the same bytes.
 * The pair and signed-key overloads convert each part on its own through the single-key and
 * signature overloads. Any class, provider or key type that is not listed ends in
 * UnsupportedOperationException.
 */
package io.aether.api;

import io.aether.api.common.HydrogenCurvePrivate;
import io.aether.api.common.HydrogenCurvePublic;
import io.aether.api.common.HydrogenSecretBox;
import io.aether.api.common.HydrogenSignPrivate;
import io.aether.api.common.HydrogenSignPublic;
import io.aether.api.common.Key;
import io.aether.api.common.KeySymmetric;
import io.aether.api.common.P256AesGcmCurvePrivate;
import io.aether.api.common.P256AesGcmCurvePublic;
import io.aether.api.common.P256AesGcmSignPrivate;
import io.aether.api.common.P256AesGcmSignPublic;
import io.aether.api.common.P256AesGcmSymmetric;
import io.aether.api.common.PairKeysAsymSigned;
import io.aether.api.common.PairKeysSym;
import io.aether.api.common.SignAE_ED25519;
import io.aether.api.common.SignHYDROGEN;
import io.aether.api.common.SignP256AesGcm;
import io.aether.api.common.SodiumChacha20Poly1305;
import io.aether.api.common.SodiumCurvePrivate;
import io.aether.api.common.SodiumCurvePublic;
import io.aether.api.common.SodiumSignPrivate;
import io.aether.api.common.SodiumSignPublic;
import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeysSigned;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.SignChecker;
import io.aether.crypto.SignedKey;
import io.aether.utils.RU;

public class CryptoUtils {

    /**
     * Converts the signed public part and the private key separately, then casts the private
     * result to AsymmetricPrivate; a wire key whose class maps to another KeyType fails at that
     * cast.
     */
    public static PairAsymKeysSigned of(PairKeysAsymSigned k) {
        return new PairAsymKeysSigned(of(k.getPublicKey()), (AKey.AsymmetricPrivate) of(k.getPrivateKey()));
    }
    /**
     * The PairKeysAsymSigned constructor takes the private key first and the signed public key
     * second, which is the reverse of the argument order in the other direction.
     */
    public static PairKeysAsymSigned of(PairAsymKeysSigned k) {
        return new PairKeysAsymSigned(of(k.getPrivateKey()), of(k.getPublicKeySigned()));
    }
    /**
     * Rebuilds a signed key by converting the bare key and its signature independently, so the two
     * parts may come from different providers.
     */
    public static SignedKey of(io.aether.api.common.SignedKey key){
        return new SignedKey(of(key.getKey()), of(key.getSign()));
    }
    /**
     * Returns true as soon as one checker accepts the signature over the key's raw bytes. The
     * provider test uses reference identity, not equals, and a checker from another provider is
     * never asked. An empty iterable, or no checker that accepts, gives false.
     */
    public static boolean verifySign(SignedKey key, Iterable<SignChecker> checkers){
        AKey k = key.getKey();
        Sign s = key.getSign();
        for(SignChecker c: checkers){
            if(c.getCryptoProvider()==k.getCryptoProvider() && c.checkSign(k.getData(),s))
                return true;
        }
        return false;
    }
    /**
     * Reads the key and sign fields directly rather than through getters, then converts each with
     * the matching overload.
     */
    public static io.aether.api.common.SignedKey of(SignedKey key){
        return new io.aether.api.common.SignedKey(of(key.key),of(key.sign));
    }
    /**
     * Dispatches on the concrete signature class: SignAE_ED25519 maps to SODIUM, SignHYDROGEN to
     * HYDROGEN and SignP256AesGcm to P256_AES_GCM. Each provider rebuilds the signature from the
     * same data bytes.
     */
    public static Sign of(io.aether.api.common.Sign sign){
        if(sign instanceof SignAE_ED25519) {
            return CryptoProviderFactory.getProvider("SODIUM").createSign(sign.getData());
        }
        if(sign instanceof SignHYDROGEN) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createSign(sign.getData());
        }
        if(sign instanceof SignP256AesGcm) {
            return CryptoProviderFactory.getProvider("P256_AES_GCM").createSign(sign.getData());
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The provider name is matched case-insensitively, so "SODIUM" and "Sodium" both give
     * SignAE_ED25519. Any other name throws.
     */
    public static  io.aether.api.common.Sign of(Sign sign){
        switch (sign.getProviderName().toLowerCase()){
            case "sodium":
                return new SignAE_ED25519(sign.getSignData());
            case "hydrogen":
                return new SignHYDROGEN(sign.getSignData());
            case "p256_aes_gcm":
                return new SignP256AesGcm(sign.getSignData());
            default:
                throw new UnsupportedOperationException();
        }
    }
    /**
     * Each provider covers five kinds of key: curve private, curve public, sign public, sign
     * private and one symmetric class. For example, HydrogenSignPublic becomes a HYDROGEN
     * SIGN_PUBLIC key built from the same bytes. The branches test distinct classes, so their
     * order only matters if one of these classes extends another.
     */
    public static <T extends AKey> T of(Key key){
        if(key instanceof SodiumCurvePrivate) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.ASYMMETRIC_PRIVATE, key.getData());
        }
        if(key instanceof  SodiumSignPublic) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SIGN_PUBLIC, key.getData());
        }
        if(key instanceof  SodiumSignPrivate) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SIGN_PRIVATE, key.getData());
        }
        if(key instanceof  SodiumCurvePublic) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.ASYMMETRIC_PUBLIC, key.getData());
        }
        if(key instanceof HydrogenCurvePrivate) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.ASYMMETRIC_PRIVATE, key.getData());
        }
        if(key instanceof HydrogenCurvePublic){
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.ASYMMETRIC_PUBLIC, key.getData());
        }
        if(key instanceof HydrogenSignPublic) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SIGN_PUBLIC, key.getData());
        }
        if(key instanceof HydrogenSignPrivate) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SIGN_PRIVATE, key.getData());
        }
        if(key instanceof P256AesGcmCurvePrivate) {
            return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.ASYMMETRIC_PRIVATE, key.getData());
        }
        if(key instanceof P256AesGcmCurvePublic){
            return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.ASYMMETRIC_PUBLIC, key.getData());
        }
        if(key instanceof P256AesGcmSignPublic) {
            return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.SIGN_PUBLIC, key.getData());
        }
        if(key instanceof P256AesGcmSignPrivate) {
            return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.SIGN_PRIVATE, key.getData());
        }
        if(key instanceof P256AesGcmSymmetric) {
            return CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.SYMMETRIC, key.getData());
        }
        if(key instanceof SodiumChacha20Poly1305) {
            return CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SYMMETRIC, key.getData());
        }
        if(key instanceof HydrogenSecretBox) {
            return CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SYMMETRIC, key.getData());
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Accepts only the three symmetric classes. The provider result is cast without a check to
     * whatever Symmetric subtype the caller asks for.
     */
    public static <T extends AKey.Symmetric> T of(KeySymmetric key){
        if(key instanceof SodiumChacha20Poly1305) {
            return (T) CryptoProviderFactory.getProvider("SODIUM").createKey(KeyType.SYMMETRIC, key.getData());
        }
        if(key instanceof HydrogenSecretBox) {
            return (T) CryptoProviderFactory.getProvider("HYDROGEN").createKey(KeyType.SYMMETRIC, key.getData());
        }

        if(key instanceof P256AesGcmSymmetric) {
            return (T) CryptoProviderFactory.getProvider("P256_AES_GCM").createKey(KeyType.SYMMETRIC, key.getData());
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Converts the key first and only then decides. Only ASYMMETRIC_PUBLIC and SYMMETRIC keys
     * yield an engine; private and sign keys fall through the switch to the exception after the
     * conversion has already run.
     */
    public static CryptoEngine makeProvider(Key key){
        AKey k = of(key);
        switch (k.getKeyType()){
            case ASYMMETRIC_PUBLIC:
                return ((AKey.AsymmetricPublic)k).toCryptoEngine();
            case SYMMETRIC:
                return ((AKey.Symmetric)k).toCryptoEngine();
        }
        throw new UnsupportedOperationException();
    }

    /**
     * For example, an AKey with provider name "Hydrogen" and type SYMMETRIC yields a
     * HydrogenSecretBox that holds the same data.
     */
    public static <T extends Key> T of(AKey key){
        switch (key.getProviderName().toLowerCase()){
            case "sodium":
                switch (key.getKeyType()){
                    case ASYMMETRIC_PUBLIC: return (T) RU.cast(new SodiumCurvePublic(key.getData()));
                    case SYMMETRIC: return (T) RU.cast(new SodiumChacha20Poly1305(key.getData()));
                    case ASYMMETRIC_PRIVATE: return (T) RU.cast(new SodiumCurvePrivate(key.getData()));
                    case SIGN_PRIVATE: return (T) RU.cast(new SodiumSignPrivate(key.getData()));
                    case SIGN_PUBLIC: return (T) RU.cast(new SodiumSignPublic(key.getData()));
                }
                // Reached only when the key type matches none of the five cases. It leaves the
                // outer switch and ends at the same exception as an unknown provider name.
                break;
            case "hydrogen":
                switch (key.getKeyType()){
                    case ASYMMETRIC_PUBLIC: return (T) RU.cast(new HydrogenCurvePublic(key.getData()));
                    case SYMMETRIC: return (T) RU.cast(new HydrogenSecretBox(key.getData()));
                    case ASYMMETRIC_PRIVATE: return (T) RU.cast(new HydrogenCurvePrivate(key.getData()));
                    case SIGN_PRIVATE: return (T) RU.cast(new HydrogenSignPrivate(key.getData()));
                    case SIGN_PUBLIC: return (T) RU.cast(new HydrogenSignPublic(key.getData()));
                }
                break;
            case "p256_aes_gcm":
                switch (key.getKeyType()){
                    case ASYMMETRIC_PUBLIC: return (T) RU.cast(new P256AesGcmCurvePublic(key.getData()));
                    case SYMMETRIC: return (T) RU.cast(new P256AesGcmSymmetric(key.getData()));
                    case ASYMMETRIC_PRIVATE: return (T) RU.cast(new P256AesGcmCurvePrivate(key.getData()));
                    case SIGN_PRIVATE: return (T) RU.cast(new P256AesGcmSignPrivate(key.getData()));
                    case SIGN_PUBLIC: return (T) RU.cast(new P256AesGcmSignPublic(key.getData()));
                }
                break;

        }
        throw new UnsupportedOperationException();
    }

    /**
     * Converts the client-to-server and server-to-client keys independently and keeps their
     * direction.
     */
    public static PairKeysSym of(PairSymKeys kk){
        return new PairKeysSym(of(kk.getClientToServer()), of(kk.getServerToClient()));
    }

    public static PairSymKeys of(PairKeysSym kk){
        return new PairSymKeys(of(kk.getClientToServer()), of(kk.getServerToClient()));
    }

}
