/*
 * Represents the empty argument list of a request with no parameters. META_BODY writes no bytes
 * and returns a new instance on read without consuming input. META forwards to META_BODY and is
 * the type used from outside. On a failed read the body reports a SecurityConnectionDropException
 * prefixed "Body error:". META rethrows that as is and turns any other exception into one prefixed
 * "Hierarchy error:".
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidOnlineTimeArguments implements ToString {
    public static final FastMetaType<ServerApiByUidOnlineTimeArguments> META_BODY = new FastMetaType<>() {

        // An empty body: serialize writes nothing, and deserialize reads nothing, keeping the two
        // sides in step.
        @Override
        public void serialize(MetaContext context, ServerApiByUidOnlineTimeArguments obj, DataOut out) {

        }

        @Override
        public ServerApiByUidOnlineTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                return new ServerApiByUidOnlineTimeArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }

    };
    public static final FastMetaType<ServerApiByUidOnlineTimeArguments> META = new FastMetaType<>() {


        @Override
        public void serialize(MetaContext context, ServerApiByUidOnlineTimeArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        // Order matters in these catches: the specific SecurityConnectionDropException must be
        // caught first so that it is not rewrapped by the general Exception handler.
        @Override
        public ServerApiByUidOnlineTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    public ServerApiByUidOnlineTimeArguments() {

    }




    /**
     * Having no fields, the type treats all instances as equal, and the constant hashCode of 0
     * agrees with that.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidOnlineTimeArguments)) return false;
        ServerApiByUidOnlineTimeArguments that = (ServerApiByUidOnlineTimeArguments) o;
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
        sb.add("ServerApiByUidOnlineTimeArguments(");

        sb.add(')');
        return sb;
    }
}
