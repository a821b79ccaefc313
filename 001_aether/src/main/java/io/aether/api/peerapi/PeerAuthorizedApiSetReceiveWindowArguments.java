/*
 * Holds two long values, startsInMs and durationMs, and converts them to and from the fast-meta
 * wire form. META_BODY writes them in that fixed order and reads them back in the same order, so
 * that order is the format. META wraps META_BODY and turns unexpected exceptions into
 * SecurityConnectionDropException. The values cannot change after construction, and both take part
 * in equals, hashCode and the text form.
 */
package io.aether.api.peerapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class PeerAuthorizedApiSetReceiveWindowArguments implements ToString {
    /**
     * Fast-meta type for PeerAuthorizedApiSetReceiveWindowArguments
     */
    public static final FastMetaType<PeerAuthorizedApiSetReceiveWindowArguments> META_BODY = new FastMetaType<PeerAuthorizedApiSetReceiveWindowArguments>() {
        // The field order here must match the reads in deserialize: startsInMs first, then
        // durationMs. Swapping them on one side only would silently exchange the two values
        // without any error.
        @Override
        public void serialize(MetaContext serializeContext, PeerAuthorizedApiSetReceiveWindowArguments obj, DataOut out) {
            out.writeLong(obj.startsInMs);
            out.writeLong(obj.durationMs);
        }

        // Any exception thrown while reading the two longs is rethrown as
        // SecurityConnectionDropException with a Body error message that includes the original
        // message.
        @Override
        public PeerAuthorizedApiSetReceiveWindowArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                long startsInMs = in.readLong();
                long durationMs = in.readLong();
                return new PeerAuthorizedApiSetReceiveWindowArguments(startsInMs, durationMs);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    /**
     * Fast-meta type for PeerAuthorizedApiSetReceiveWindowArguments
     */
    public static final FastMetaType<PeerAuthorizedApiSetReceiveWindowArguments> META = new FastMetaType<PeerAuthorizedApiSetReceiveWindowArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, PeerAuthorizedApiSetReceiveWindowArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        // Connection-drop exceptions from the body pass through untouched. Any other exception is
        // wrapped with a Hierarchy error message.
        @Override
        public PeerAuthorizedApiSetReceiveWindowArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    /**
     * No range is enforced on either value: negative or very large numbers are stored and
     * serialized exactly as given.
     */
    protected final long startsInMs;
    protected final long durationMs;

    public PeerAuthorizedApiSetReceiveWindowArguments(long startsInMs, long durationMs) {
        this.startsInMs = startsInMs;
        this.durationMs = durationMs;
    }

    public long getStartsInMs() {
        return startsInMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /**
     * Two instances are equal when both longs match. Objects.equals compares them as boxed Long
     * values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof PeerAuthorizedApiSetReceiveWindowArguments)) return false;
        final PeerAuthorizedApiSetReceiveWindowArguments that = (PeerAuthorizedApiSetReceiveWindowArguments) o;
        return Objects.equals(startsInMs, that.startsInMs) && Objects.equals(durationMs, that.durationMs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startsInMs, durationMs);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Renders the class name, then each field as name:value, separated by a comma and a space, and
     * closes with a parenthesis.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("PeerAuthorizedApiSetReceiveWindowArguments(");
        sb.add("startsInMs:");
        sb.add(startsInMs);
        sb.add(", ");
        sb.add("durationMs:");
        sb.add(durationMs);
        sb.add(')');
        return sb;
    }
}
