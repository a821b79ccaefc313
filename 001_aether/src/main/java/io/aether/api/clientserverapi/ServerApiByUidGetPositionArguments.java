/*
 * Represents the argument set of a request with no parameters, so serialization produces no bytes
 * at all. META_BODY builds a new instance on read without consuming input, and META is the public
 * entry that delegates to META_BODY. Errors while reading surface as
 * SecurityConnectionDropException: the body step prefixes "Body error:", and META rethrows that
 * type unchanged while wrapping anything else as "Hierarchy error:".
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidGetPositionArguments implements ToString {
    public static final FastMetaType<ServerApiByUidGetPositionArguments> META_BODY = new FastMetaType<>() {

        // No fields exist, so nothing is written and a reader must not expect any bytes for this
        // body.
        @Override
        public void serialize(MetaContext context, ServerApiByUidGetPositionArguments obj, DataOut out) {

        }

        @Override
        public ServerApiByUidGetPositionArguments deserialize(MetaContext context, DataIn in) {
            try {
                return new ServerApiByUidGetPositionArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }

    };
    public static final FastMetaType<ServerApiByUidGetPositionArguments> META = new FastMetaType<>() {


        @Override
        public void serialize(MetaContext context, ServerApiByUidGetPositionArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        // Exceptions already of type SecurityConnectionDropException bypass the wrapping catch, so
        // only unexpected exception types get the "Hierarchy error:" message.
        @Override
        public ServerApiByUidGetPositionArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    public ServerApiByUidGetPositionArguments() {

    }




    /**
     * All instances compare equal because there is no state to differ on, and hashCode is fixed at
     * 0 to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidGetPositionArguments)) return false;
        ServerApiByUidGetPositionArguments that = (ServerApiByUidGetPositionArguments) o;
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
        sb.add("ServerApiByUidGetPositionArguments(");

        sb.add(')');
        return sb;
    }
}
