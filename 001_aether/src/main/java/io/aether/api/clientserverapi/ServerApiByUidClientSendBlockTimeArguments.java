/*
 * Carries one timestamp as a call argument and converts it to and from a binary stream. META_BODY
 * writes the time as one long of milliseconds since the epoch and reads it back into a Date. META
 * wraps META_BODY so that a read failure reaches the caller as a SecurityConnectionDropException.
 * equals, hashCode and the text form all rest on the single time field.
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

public class ServerApiByUidClientSendBlockTimeArguments implements ToString {

    /**
     * The wire layout is one writeLong with no tag or length before it, so the reader must take
     * exactly one long and nothing more.
     */
    public static final FastMetaType<ServerApiByUidClientSendBlockTimeArguments> META_BODY = new FastMetaType<ServerApiByUidClientSendBlockTimeArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendBlockTimeArguments obj, DataOut out) {
            // A Date 1500 ms after the epoch goes out as the long 1500; a null time throws
            // NullPointerException here because getTime is called on it.
            out.writeLong(obj.time.getTime());
        }

        @Override
        public ServerApiByUidClientSendBlockTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                Date time = new Date(in.readLong());
                return new ServerApiByUidClientSendBlockTimeArguments(time);
            } catch (Exception e) {
                // Any failure while reading, such as a stream that ends early, becomes a
                // SecurityConnectionDropException whose message starts with "Body error: ".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * Serializing adds nothing beyond META_BODY, so both types produce identical bytes and either
     * can read what the other wrote.
     */
    public static final FastMetaType<ServerApiByUidClientSendBlockTimeArguments> META = new FastMetaType<ServerApiByUidClientSendBlockTimeArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendBlockTimeArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidClientSendBlockTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Rethrown unchanged so a body failure keeps its "Body error" message instead of
                // being wrapped a second time.
                throw se;
            } catch (Exception e) {
                // Any other exception is reported with the "Hierarchy error: " prefix instead.
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * The Date reference is kept as passed and Date is mutable, so later changes to the caller's
     * object show through getTime, equals and hashCode.
     */
    protected final Date time;

    public ServerApiByUidClientSendBlockTimeArguments(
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
        // instanceof admits subclasses, so a subclass instance holding an equal time compares
        // equal.
        if (o == null || !(o instanceof ServerApiByUidClientSendBlockTimeArguments)) return false;
        ServerApiByUidClientSendBlockTimeArguments that = (ServerApiByUidClientSendBlockTimeArguments) o;
        return Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent; a
        // null time hashes without error.
        return Objects.hash(time);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendBlockTimeArguments(");
        sb.add("time:"); sb.add(time); sb.add(')');
        return sb;
    }

}
