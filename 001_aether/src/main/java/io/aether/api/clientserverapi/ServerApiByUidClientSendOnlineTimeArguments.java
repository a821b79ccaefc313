/*
 * Carries one timestamp as a call argument and converts it to and from a binary stream. Writing
 * puts the time out as a long of milliseconds since the epoch; reading turns that long back into a
 * Date. META delegates to META_BODY in both directions and turns read failures into a
 * SecurityConnectionDropException. equals, hashCode and toAString are all based on the single time
 * field.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Date;
import java.util.Objects;

public class ServerApiByUidClientSendOnlineTimeArguments implements ToString {

    /**
     * A single long is the whole encoding, with no header, so exactly one long must follow
     * wherever this argument is expected.
     */
    public static final FastMetaType<ServerApiByUidClientSendOnlineTimeArguments> META_BODY = new FastMetaType<ServerApiByUidClientSendOnlineTimeArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendOnlineTimeArguments obj, DataOut out) {
            // A null time throws NullPointerException here; otherwise a Date of 0 ms, the epoch
            // itself, goes out as the long 0.
            out.writeLong(obj.time.getTime());
        }

        @Override
        public ServerApiByUidClientSendOnlineTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                // The long is used as is, so any value, negative ones included, gives a Date
                // without a range check.
                Date time = new Date(in.readLong());
                return new ServerApiByUidClientSendOnlineTimeArguments(time);
            } catch (Exception e) {
                // Read failures are turned into a connection drop with "Body error: " in front of
                // the cause's message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerApiByUidClientSendOnlineTimeArguments> META = new FastMetaType<ServerApiByUidClientSendOnlineTimeArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendOnlineTimeArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidClientSendOnlineTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // The body's own drop exception passes through untouched, keeping the body error
                // message intact.
                throw se;
            } catch (Exception e) {
                // All other exceptions become a drop with the "Hierarchy error: " prefix.
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * The reference is shared with whoever passed it in, so changes made to that Date change this
     * object's equality and hash.
     */
    protected final Date time;

    public ServerApiByUidClientSendOnlineTimeArguments(
            Date time
    ) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof means a subclass instance with the same time also counts as equal.
        if (o == null || !(o instanceof ServerApiByUidClientSendOnlineTimeArguments)) return false;
        ServerApiByUidClientSendOnlineTimeArguments that = (ServerApiByUidClientSendOnlineTimeArguments) o;
        return Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal instances always hash alike; a null time is
        // allowed.
        return Objects.hash(time);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendOnlineTimeArguments(");
        sb.add("time:"); sb.add(time); sb.add(')');
        return sb;
    }

}
