/*
 * Carries the arguments of a request that takes no parameters, so its wire form is empty:
 * META_BODY writes no bytes and builds a fresh instance without reading anything. META is the
 * entry point and forwards to META_BODY. A failure while building becomes a
 * SecurityConnectionDropException with a "Body error:" prefix. META passes that exception through
 * untouched and wraps any other exception with "Hierarchy error:".
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidGetBlockTimeArguments implements ToString {
    public static final FastMetaType<ServerApiByUidGetBlockTimeArguments> META_BODY = new FastMetaType<>() {

        // Nothing is written, so a serialized instance takes zero bytes and the matching
        // deserialize must consume none.
        @Override
        public void serialize(MetaContext context, ServerApiByUidGetBlockTimeArguments obj, DataOut out) {

        }

        @Override
        public ServerApiByUidGetBlockTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                return new ServerApiByUidGetBlockTimeArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }

    };
    public static final FastMetaType<ServerApiByUidGetBlockTimeArguments> META = new FastMetaType<>() {


        @Override
        public void serialize(MetaContext context, ServerApiByUidGetBlockTimeArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        // A SecurityConnectionDropException from the body is rethrown as is, so its message keeps
        // a single prefix instead of also gaining "Hierarchy error:".
        @Override
        public ServerApiByUidGetBlockTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    public ServerApiByUidGetBlockTimeArguments() {

    }




    /**
     * With no fields, any two instances are equal, and hashCode returns the constant 0 to stay
     * consistent with that.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidGetBlockTimeArguments)) return false;
        ServerApiByUidGetBlockTimeArguments that = (ServerApiByUidGetBlockTimeArguments) o;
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

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidGetBlockTimeArguments(");

        sb.add(')');
        return sb;
    }
}
