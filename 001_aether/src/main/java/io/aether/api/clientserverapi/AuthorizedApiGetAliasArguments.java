/*
 * Represents a request that takes no parameters, and encodes and decodes it through two
 * FastMetaType codecs. META_BODY writes nothing and reads nothing. META wraps META_BODY so that a
 * decoding failure reaches callers as a SecurityConnectionDropException. The object holds no
 * state, so all instances are equal and share one hash code.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class AuthorizedApiGetAliasArguments implements ToString {

    /**
     * Serializing writes no bytes, so deserializing consumes none and only builds a new instance.
     * Any exception raised there becomes a SecurityConnectionDropException prefixed "Body error:
     * ".
     */
    public static final FastMetaType<AuthorizedApiGetAliasArguments> META_BODY = new FastMetaType<AuthorizedApiGetAliasArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetAliasArguments obj, DataOut out) {
        }

        @Override
        public AuthorizedApiGetAliasArguments deserialize(MetaContext context, DataIn in) {
            try {
                return new AuthorizedApiGetAliasArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * A SecurityConnectionDropException from the body is rethrown unchanged, so its "Body error"
     * text is not wrapped twice. Any other exception is wrapped with a "Hierarchy error: " prefix.
     */
    public static final FastMetaType<AuthorizedApiGetAliasArguments> META = new FastMetaType<AuthorizedApiGetAliasArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetAliasArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiGetAliasArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    public AuthorizedApiGetAliasArguments() {
    }


    /**
     * There are no fields to compare, so any non-null instance of this class or a subclass counts
     * as equal. The constant hashCode of 0 keeps this consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiGetAliasArguments)) return false;
        AuthorizedApiGetAliasArguments that = (AuthorizedApiGetAliasArguments) o;
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Appends exactly "AuthorizedApiGetAliasArguments()" and returns the same builder so calls can
     * be chained.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiGetAliasArguments(");
        sb.add(')');
        return sb;
    }
}
