/*
 * Carries one timestamp as a call argument and moves it to and from a binary stream. META_BODY
 * encodes the time as a single long of epoch milliseconds and decodes it into a new Date. META is
 * the outer entry point: it writes the same bytes and makes sure any read failure becomes a
 * SecurityConnectionDropException. Identity, hashing and text all use the one time field.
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

public class ServerApiByUidClientSendCreateTimeArguments implements ToString {

    /**
     * Eight bytes from one writeLong and nothing else, so sender and receiver must agree that this
     * argument is a bare long.
     */
    public static final FastMetaType<ServerApiByUidClientSendCreateTimeArguments> META_BODY = new FastMetaType<ServerApiByUidClientSendCreateTimeArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendCreateTimeArguments obj, DataOut out) {
            // For example, a Date of 2000 ms writes the long 2000; calling this with a null time
            // throws NullPointerException from getTime.
            out.writeLong(obj.time.getTime());
        }

        @Override
        public ServerApiByUidClientSendCreateTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                // Each read creates a new Date, so deserialized instances never share a Date
                // object with other instances.
                Date time = new Date(in.readLong());
                return new ServerApiByUidClientSendCreateTimeArguments(time);
            } catch (Exception e) {
                // A short or failing stream is turned into a connection drop whose message begins
                // with "Body error: ".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerApiByUidClientSendCreateTimeArguments> META = new FastMetaType<ServerApiByUidClientSendCreateTimeArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendCreateTimeArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidClientSendCreateTimeArguments deserialize(MetaContext context, DataIn in) {
            try {
                // The outer read adds no bytes of its own; it only sorts out which exceptions pass
                // through unchanged.
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                // Exceptions other than the drop type are reported with "Hierarchy error: " in
                // front of their message.
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * Stored by reference without a copy, so the caller can still change the time this instance
     * reports.
     */
    protected final Date time;

    public ServerApiByUidClientSendCreateTimeArguments(
            Date time
    ) {
        // A null is accepted here even though serialize needs a non-null time.
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so subclasses with an equal time are treated as equal.
        if (o == null || !(o instanceof ServerApiByUidClientSendCreateTimeArguments)) return false;
        ServerApiByUidClientSendCreateTimeArguments that = (ServerApiByUidClientSendCreateTimeArguments) o;
        return Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendCreateTimeArguments(");
        sb.add("time:"); sb.add(time); sb.add(')');
        return sb;
    }

}
