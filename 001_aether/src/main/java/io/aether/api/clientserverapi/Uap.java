/*
 * Immutable pair of longs, a delta in milliseconds and a last-read timestamp, with a binary form
 * of the two longs written in field order. META delegates to META_BODY, lets connection-drop
 * exceptions through unchanged and wraps any other error as one. Equality, hashing and the text
 * form all use both fields.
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

public class Uap implements ToString {
    public static final FastMetaType<Uap> META_BODY = new FastMetaType<Uap>() {
        @Override
        public void serialize(MetaContext ctx, Uap obj, DataOut out) {
            // Field order is the wire order; deserialize must read in the same sequence.
            out.writeLong(obj.deltaMs);
            out.writeLong(obj.lastReadTimestamp);
        }
        @Override
        public Uap deserialize(MetaContext ctx, DataIn in) {
            try {
                long deltaMs = in.readLong();
                long lastReadTimestamp = in.readLong();
                return new Uap(deltaMs, lastReadTimestamp);
            } catch(Exception e) {
                // Read errors, such as input ending before the second long, become a connection
                // drop carrying the cause's message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<Uap> META = new FastMetaType<Uap>() {
        @Override
        public void serialize(MetaContext ctx, Uap obj, DataOut out) {
            META_BODY.serialize(ctx, obj, out);
        }
        @Override
        public Uap deserialize(MetaContext ctx, DataIn in) {
            try {
                return META_BODY.deserialize(ctx, in);
            } catch(SecurityConnectionDropException se) {
                throw se;
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final long deltaMs;
    protected final long lastReadTimestamp;

    public Uap(long deltaMs, long lastReadTimestamp) {
        this.deltaMs = deltaMs;
        this.lastReadTimestamp = lastReadTimestamp;
    }

    public long getDeltaMs() {
        return deltaMs;
    }

    public long getLastReadTimestamp() {
        return lastReadTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Uap)) return false;

        Uap that = (Uap) o;
        // Objects.equals boxes the longs, so this amounts to comparing each pair with ==.
        return Objects.equals(this.deltaMs, that.deltaMs) && Objects.equals(this.lastReadTimestamp, that.lastReadTimestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deltaMs, lastReadTimestamp);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // For example, deltaMs 5 and lastReadTimestamp 10 render as "Uap(deltaMs:5,
        // lastReadTimestamp:10)".
        sb.add("Uap(");
        sb.add("deltaMs:");
        sb.add(deltaMs);
        sb.add(", ");
        sb.add("lastReadTimestamp:");
        sb.add(lastReadTimestamp);
        sb.add(')');
        return sb;
    }
}
