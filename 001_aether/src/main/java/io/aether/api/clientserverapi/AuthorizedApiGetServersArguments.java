/*
 * Carries the arguments of the getServers call, which has none, so its wire form is empty.
 * META_BODY does the encoding, and META forwards to it. META also turns any stray exception into a
 * SecurityConnectionDropException, so a bad frame drops the connection. Every instance is equal to
 * every other, and the constant hash code keeps that consistent.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * Arguments provided with call to {@link AuthorizedApi#getServers()}.
 */
// [fastMeta]
public class AuthorizedApiGetServersArguments implements ToString {
//@formatter:on

    /**
    * Body type handler. For manual body field handling and pipeline alteration.
    */
    public static final FastMetaType<AuthorizedApiGetServersArguments> META_BODY = new FastMetaType<AuthorizedApiGetServersArguments>() {
        // Writes nothing: the body has no fields, so a serialized instance takes zero bytes and
        // the reader has nothing to consume.
        @Override public void serialize(MetaContext context, AuthorizedApiGetServersArguments obj, DataOut out) {

        }

        // Reads nothing from the stream and just builds a fresh instance; the try block keeps the
        // same failure contract as the argument types that do read fields.
        @Override public AuthorizedApiGetServersArguments deserialize(MetaContext context, DataIn in) {
            try {

                AuthorizedApiGetServersArguments obj = new AuthorizedApiGetServersArguments();
                return obj;
            } catch (Exception e) { // wrap in security exception.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
    * Type handler. Heavy body's and a possible instance.
    */
    public static final FastMetaType<AuthorizedApiGetServersArguments> META = new FastMetaType<AuthorizedApiGetServersArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiGetServersArguments obj, DataOut out) {
                META_BODY.serialize(context, obj, out);
        }

        @Override public AuthorizedApiGetServersArguments deserialize(MetaContext context, DataIn in) {

            try {
                // A SecurityConnectionDropException from the body handler is rethrown as is by the
                // next catch, so it is not wrapped a second time as a hierarchy error.
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }

        }
    };

//[#special-methods]
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiGetServersArguments)) {
            return false;
        }
        final AuthorizedApiGetServersArguments that = (AuthorizedApiGetServersArguments) o;
        return true;
    }

    @Override
    public int hashCode() {
        // A constant zero matches equals, which treats any two instances as equal.
        return 0;
    }

    @Override public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiGetServersArguments(");
        sb.add(')');
        return sb;
    }

//[/special-methods]
}
