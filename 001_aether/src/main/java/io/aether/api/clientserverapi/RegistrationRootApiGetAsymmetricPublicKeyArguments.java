/*
 * An immutable holder for the single cryptoLib argument of getAsymmetricPublicKey, with a pair of
 * codecs. META_BODY writes and reads just the CryptoLib and turns any decoding failure into a
 * SecurityConnectionDropException. META forwards to META_BODY and converts only exceptions that
 * are not already of that type. Equality and hashing follow cryptoLib.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.CryptoLib;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class RegistrationRootApiGetAsymmetricPublicKeyArguments implements ToString {

    /**
     * The body is nothing more than the CryptoLib encoding, the same bytes that makeLocal case 3
     * reads after the id.
     */
    public static final FastMetaType<RegistrationRootApiGetAsymmetricPublicKeyArguments> META_BODY = new FastMetaType<RegistrationRootApiGetAsymmetricPublicKeyArguments>() {
        @Override
        public void serialize(MetaContext context, RegistrationRootApiGetAsymmetricPublicKeyArguments obj, DataOut out) {
            CryptoLib.META.serialize(context, obj.cryptoLib, out);
        }

        @Override
        public RegistrationRootApiGetAsymmetricPublicKeyArguments deserialize(MetaContext context, DataIn in) {
            try {
                CryptoLib cryptoLib = CryptoLib.META.deserialize(context, in);

                return new RegistrationRootApiGetAsymmetricPublicKeyArguments(cryptoLib);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<RegistrationRootApiGetAsymmetricPublicKeyArguments> META = new FastMetaType<RegistrationRootApiGetAsymmetricPublicKeyArguments>() {
        @Override
        public void serialize(MetaContext context, RegistrationRootApiGetAsymmetricPublicKeyArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public RegistrationRootApiGetAsymmetricPublicKeyArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final CryptoLib cryptoLib;

    /**
     * Rejects a null cryptoLib, so getCryptoLib never returns null.
     */
    public RegistrationRootApiGetAsymmetricPublicKeyArguments(CryptoLib cryptoLib) {
        if (cryptoLib == null) {
            throw new NullPointerException("Field 'cryptoLib' cannot be null.");
        }
        this.cryptoLib = cryptoLib;
    }

    public CryptoLib getCryptoLib() {
        return this.cryptoLib;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof RegistrationRootApiGetAsymmetricPublicKeyArguments)) {
            return false;
        }
        RegistrationRootApiGetAsymmetricPublicKeyArguments that = (RegistrationRootApiGetAsymmetricPublicKeyArguments) o;
        return Objects.equals(this.cryptoLib, that.cryptoLib);
    }

    @Override
    public int hashCode() {
        // Hashes only cryptoLib, which keeps it consistent with equals.
        return Objects.hash(cryptoLib);
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Produces text such as RegistrationRootApiGetAsymmetricPublicKeyArguments(cryptoLib:X).
        sb.add("RegistrationRootApiGetAsymmetricPublicKeyArguments(");
        sb.add("cryptoLib:");
        sb.add(cryptoLib);
        sb.add(')');
        return sb;
    }

}
