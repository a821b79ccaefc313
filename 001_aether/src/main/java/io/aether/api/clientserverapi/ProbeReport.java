/*
 * Immutable report for a test run: a test id, a first sequence number, a count and an array of
 * ProbeSample entries, with a pair of binary codecs. META_BODY writes the three ints, then the
 * array length through the pack-number serializer, then each sample through ProbeSample.META.
 * Reading mirrors that order. META wraps META_BODY so that decode failures surface as one
 * exception type.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ProbeReport implements ToString {

    public final static FastMetaType<ProbeReport> META_BODY = new FastMetaType<ProbeReport>() {
        @Override
        public void serialize(MetaContext context, ProbeReport obj, DataOut out) {
            // Field order here must match the reads in deserialize: testId, firstSequence, count,
            // sample length, then the samples.
            out.writeInt(obj.testId);
            out.writeInt(obj.firstSequence);
            out.writeInt(obj.count);
            // The length written is samples.length, not count; nothing in this class ties the two
            // values together.
            SerializerPackNumber.INSTANCE.put(out, obj.samples.length);
            for (final ProbeSample value : obj.samples) {
                ProbeSample.META.serialize(context, value, out);
            }
        }

        @Override
        public ProbeReport deserialize(MetaContext context, DataIn in) {
            try {
                final int testId = in.readInt();
                final int firstSequence = in.readInt();
                final int count = in.readInt();
                final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // Initial capacity is capped at 16. A declared length of 1000 still starts with
                // room for 16, and the list grows only as samples actually decode. A negative
                // length makes the ArrayList constructor throw, which is reported as a "Body
                // error".
                final List<ProbeSample> sampleList = new ArrayList<>(Math.min(arraySize, 16));
                for (int i = 0; i < arraySize; i++) {
                    sampleList.add(ProbeSample.META.deserialize(context, in));
                }
                // Copies the decoded samples into an array of exact size.
                final ProbeSample[] samples = sampleList.toArray(new ProbeSample[0]);
                return new ProbeReport(testId, firstSequence, count, samples);

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static FastMetaType<ProbeReport> META = new FastMetaType<ProbeReport>() {
        @Override
        public void serialize(MetaContext context, ProbeReport obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ProbeReport deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);

            } catch (SecurityConnectionDropException se) {
                // Keeps the inner "Body error" message instead of wrapping it again.
                throw se;

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final int testId;
    protected final int firstSequence;
    protected final int count;
    protected final ProbeSample[] samples;

    /**
     * Only the array reference is checked, so null elements are accepted. The array is stored
     * without copying, so the caller and this report share it.
     */
    public ProbeReport(int testId, int firstSequence, int count, ProbeSample[] samples) {
        if(samples == null) {
            throw new NullPointerException("Field 'samples' cannot be null.");
        }
        this.testId = testId;
        this.firstSequence = firstSequence;
        this.count = count;
        this.samples = samples;
    }

    public int getTestId() {
        return this.testId;
    }

    public int getFirstSequence() {
        return this.firstSequence;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Returns the stored array itself, so writing to it changes this report and its hash.
     */
    public ProbeSample[] getSamples() {
        return this.samples;
    }

    /**
     * Membership uses equals, so a sample matches only when both sequence and receivedAtMs match.
     * The array is scanned on every call.
     */
    public boolean samplesContains(ProbeSample el) {
        return Arrays.asList(this.samples).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ProbeReport)) return false;

        ProbeReport that = (ProbeReport) o;
        // Samples are compared element by element and in order, so the same samples in a different
        // order make the reports unequal.
        return Objects.equals(this.testId, that.testId)
            && Objects.equals(this.firstSequence, that.firstSequence)
            && Objects.equals(this.count, that.count)
            && Arrays.equals(this.samples, that.samples);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode mirrors the element-wise comparison in equals.
        return Objects.hash(testId, firstSequence, count, Arrays.hashCode(samples));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add(ProbeReport.class.getSimpleName()).add('(');
        sb.add("testId").add(':').add(this.testId).add(", ");
        sb.add("firstSequence").add(':').add(this.firstSequence).add(", ");
        sb.add("count").add(':').add(this.count).add(", ");
        sb.add("samples").add(':').add(this.samples);
        return sb.add(')');
    }
}
