/*
 * Wraps one int version value for transmission. META_BODY encodes it, and META is the outer codec
 * that delegates to META_BODY. Decoding either returns a new immutable instance or throws a
 * SecurityConnectionDropException. Body failures carry "Body error", and META wraps any other
 * exception as "Hierarchy error" while rethrowing drop exceptions untouched. Equality, hashing and
 * toAString use only the version field.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class AuthorizedApiSwitchVersionArguments implements ToString {
    public static final FastMetaType<AuthorizedApiSwitchVersionArguments> META_BODY = new FastMetaType<AuthorizedApiSwitchVersionArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiSwitchVersionArguments obj, DataOut out) {
            // The whole body is this single int, and deserialize reads exactly one int back, so
            // the two must change together.
            out.writeInt(obj.version);
        }

        @Override
        public AuthorizedApiSwitchVersionArguments deserialize(MetaContext context, DataIn in) {
            try {
                final int version =in.readInt();
                return new AuthorizedApiSwitchVersionArguments(version);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AuthorizedApiSwitchVersionArguments> META = new FastMetaType<AuthorizedApiSwitchVersionArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiSwitchVersionArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiSwitchVersionArguments deserialize(MetaContext context, DataIn in) {
            // Drop exceptions are rethrown unchanged, so the caller sees the original "Body error"
            // text.
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    /**
     * No range check is applied, so any int, including a negative one, is accepted.
     */
    protected final int version;

    public AuthorizedApiSwitchVersionArguments(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiSwitchVersionArguments)) return false;
        AuthorizedApiSwitchVersionArguments that = (AuthorizedApiSwitchVersionArguments) o;
        return Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiSwitchVersionArguments(");
            sb.add("version:"); sb.add(version);
        sb.add(')');
        return sb;
    }
}
