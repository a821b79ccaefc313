/*
 * Immutable pair of a sequence number and a receive time in milliseconds, with a pair of binary
 * codecs. META_BODY writes the int sequence, then the long receivedAtMs, and reads them back in
 * that order. META delegates to META_BODY and turns any other decode failure into a
 * SecurityConnectionDropException. ProbeReport uses META for each of its samples.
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

public class ProbeSample implements ToString {

    public final static FastMetaType<ProbeSample> META_BODY = new FastMetaType<ProbeSample>() {
        @Override
        public void serialize(MetaContext context, ProbeSample obj, DataOut out) {
            out.writeInt(obj.sequence);
            out.writeLong(obj.receivedAtMs);
        }

        @Override
        public ProbeSample deserialize(MetaContext context, DataIn in) {
            // Any exception from either read becomes a drop exception with the "Body error: "
            // prefix.
            try {
                final int sequence = in.readInt();
                final long receivedAtMs = in.readLong();
                return new ProbeSample(sequence, receivedAtMs);

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static FastMetaType<ProbeSample> META = new FastMetaType<ProbeSample>() {
        @Override
        public void serialize(MetaContext context, ProbeSample obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ProbeSample deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);

            } catch (SecurityConnectionDropException se) {
                throw se;

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final int sequence;
    protected final long receivedAtMs;

    public ProbeSample(int sequence, long receivedAtMs) {
        this.sequence = sequence;
        this.receivedAtMs = receivedAtMs;
    }

    public int getSequence() {
        return this.sequence;
    }

    public long getReceivedAtMs() {
        return this.receivedAtMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ProbeSample)) return false;

        ProbeSample that = (ProbeSample) o;
        // Equal only when both sequence and receivedAtMs match, so a repeated sequence number with
        // a different time counts as a different sample.
        return Objects.equals(this.sequence, that.sequence)
            && Objects.equals(this.receivedAtMs, that.receivedAtMs);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(sequence, receivedAtMs);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Produces text such as ProbeSample(sequence:3, receivedAtMs:1500).
        sb.add(ProbeSample.class.getSimpleName()).add('(');
        sb.add("sequence").add(':').add(this.sequence).add(", ");
        sb.add("receivedAtMs").add(':').add(this.receivedAtMs);
        return sb.add(')');
    }
}
