/*
 * Holds the arguments of a parameterless request and gives them an empty encoding. META_BODY
 * writes nothing and, on reading, constructs a new instance without touching the input. META is
 * the outer type used by callers and forwards both ways to META_BODY. Failures reach the caller as
 * SecurityConnectionDropException: "Body error:" comes from the body step, and "Hierarchy error:"
 * is added only for exceptions of other types.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidGetParentArguments implements ToString {
    public static final FastMetaType<ServerApiByUidGetParentArguments> META_BODY = new FastMetaType<>() {

        // The body is empty, so the bytes that follow in the stream belong to whatever comes next.
        @Override
        public void serialize(MetaContext context, ServerApiByUidGetParentArguments obj, DataOut out) {

        }

        @Override
        public ServerApiByUidGetParentArguments deserialize(MetaContext context, DataIn in) {
            try {
                return new ServerApiByUidGetParentArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }

    };
    public static final FastMetaType<ServerApiByUidGetParentArguments> META = new FastMetaType<>() {


        @Override
        public void serialize(MetaContext context, ServerApiByUidGetParentArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        // The first catch keeps an already-wrapped body failure from being wrapped a second time
        // by the general catch below.
        @Override
        public ServerApiByUidGetParentArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    public ServerApiByUidGetParentArguments() {

    }




    /**
     * Every instance equals every other instance of this type, and the fixed hashCode of 0 keeps
     * hash-based collections consistent with that.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidGetParentArguments)) return false;
        ServerApiByUidGetParentArguments that = (ServerApiByUidGetParentArguments) o;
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
        sb.add("ServerApiByUidGetParentArguments(");

        sb.add(')');
        return sb;
    }
}
