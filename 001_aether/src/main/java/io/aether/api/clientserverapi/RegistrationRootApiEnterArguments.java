/*
 * An immutable holder for the two enter arguments, a CryptoLib and a ServerRegistrationApiStream,
 * with codecs that write them in that order. META_BODY encodes the fields and turns any decoding
 * failure into a SecurityConnectionDropException. META wraps META_BODY, passing that exception
 * through and converting anything else. Equality, hashing and the text form all use both fields.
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

public class RegistrationRootApiEnterArguments implements ToString {

    /**
     * Field order is cryptoLib first, then stream. This matches makeLocal case 4 and the enter
     * proxy in RegistrationRootApi.
     */
    public static final FastMetaType<RegistrationRootApiEnterArguments> META_BODY = new FastMetaType<RegistrationRootApiEnterArguments>() {
        @Override
        public void serialize(MetaContext context, RegistrationRootApiEnterArguments obj, DataOut out) {
            CryptoLib.META.serialize(context, obj.cryptoLib, out);
            ServerRegistrationApiStream.META.serialize(context, obj.stream, out);
        }

        @Override
        public RegistrationRootApiEnterArguments deserialize(MetaContext context, DataIn in) {
            try {
                CryptoLib cryptoLib = CryptoLib.META.deserialize(context, in);
                ServerRegistrationApiStream stream = ServerRegistrationApiStream.META.deserialize(context, in);

                return new RegistrationRootApiEnterArguments(cryptoLib, stream);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<RegistrationRootApiEnterArguments> META = new FastMetaType<RegistrationRootApiEnterArguments>() {
        @Override
        public void serialize(MetaContext context, RegistrationRootApiEnterArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public RegistrationRootApiEnterArguments deserialize(MetaContext context, DataIn in) {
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
    protected final ServerRegistrationApiStream stream;

    /**
     * Rejects null for either field, so both getters always return non-null values.
     */
    public RegistrationRootApiEnterArguments(CryptoLib cryptoLib, ServerRegistrationApiStream stream) {
        if (cryptoLib == null) {
            throw new NullPointerException("Field 'cryptoLib' cannot be null.");
        }
        if (stream == null) {
            throw new NullPointerException("Field 'stream' cannot be null.");
        }
        this.cryptoLib = cryptoLib;
        this.stream = stream;
    }

    public CryptoLib getCryptoLib() {
        return this.cryptoLib;
    }

    public ServerRegistrationApiStream getStream() {
        return this.stream;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test lets an instance of a subclass compare equal by its fields.
        if (o == null || !(o instanceof RegistrationRootApiEnterArguments)) {
            return false;
        }
        RegistrationRootApiEnterArguments that = (RegistrationRootApiEnterArguments) o;
        return Objects.equals(this.cryptoLib, that.cryptoLib) && Objects.equals(this.stream, that.stream);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cryptoLib, stream);
    }

    @Override
    public String toString() {
        // Delegates to toString2 from ToString.
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Builds text such as RegistrationRootApiEnterArguments(cryptoLib:X, stream:Y), where X
        // and Y are the fields as rendered by AString.add.
        sb.add("RegistrationRootApiEnterArguments(");
        sb.add("cryptoLib:");
        sb.add(cryptoLib);
        sb.add(", ");
        sb.add("stream:");
        sb.add(stream);
        sb.add(')');
        return sb;
    }

}
