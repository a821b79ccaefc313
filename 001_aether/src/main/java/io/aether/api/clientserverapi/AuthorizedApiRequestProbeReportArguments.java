/*
 * Carries three int values as the arguments of one authorized API request and converts them to and
 * from a fixed-width wire form. META_BODY writes testId, firstSequence and count as plain ints in
 * that order and reads them back in the same order. META delegates to META_BODY and ensures that
 * deserialization failures reach the caller as a SecurityConnectionDropException. No length prefix
 * or value checks are involved.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;

public class AuthorizedApiRequestProbeReportArguments implements ToString {

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestProbeReportArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestProbeReportArguments>() {
        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestProbeReportArguments obj, io.aether.utils.dataio.DataOut out) {

            // Each value is written with writeInt and no prefix, so the reader must take the
            // fields in exactly this order or the values land in the wrong fields.
            out.writeInt(obj.testId);
            out.writeInt(obj.firstSequence);
            out.writeInt(obj.count);
        }

        @Override
        public AuthorizedApiRequestProbeReportArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                // The reads mirror the write order; running out of input or any other failure
                // falls into the catch below.
                int testId = in.readInt();
                int firstSequence = in.readInt();
                int count = in.readInt();
                return new AuthorizedApiRequestProbeReportArguments(testId, firstSequence, count);

            } catch (Exception e) {
                // Any exception here becomes a SecurityConnectionDropException whose message
                // starts with "Body error: ".
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestProbeReportArguments> META = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestProbeReportArguments>() {

        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestProbeReportArguments obj, io.aether.utils.dataio.DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiRequestProbeReportArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                return META_BODY.deserialize(context, in);

            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                // Errors already wrapped by the body are rethrown unchanged, so only other
                // exception types get the "Hierarchy error: " prefix.
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    /**
     * All three fields accept any int value, including zero and negatives, and nothing ties count
     * to firstSequence.
     */
    protected final int testId;
    protected final int firstSequence;
    protected final int count;


    /**
     * No range checks are done, so whatever values were decoded are stored as is.
     */
    public AuthorizedApiRequestProbeReportArguments(int testId, int firstSequence, int count) {





        this.testId = testId;
        this.firstSequence = firstSequence;
        this.count = count;

    }

    public int getTestId() {
        return testId;
    }
    public int getFirstSequence() {
        return firstSequence;
    }
    public int getCount() {
        return count;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiRequestProbeReportArguments)) {
            return false;
        }
        AuthorizedApiRequestProbeReportArguments that = (AuthorizedApiRequestProbeReportArguments) o;
        // Objects.equals boxes each int and compares the values, so two instances match only when
        // all three fields are equal.
        return java.util.Objects.equals(testId,that.testId) &&
                java.util.Objects.equals(firstSequence,that.firstSequence) &&
                java.util.Objects.equals(count,that.count);
    }

    @Override
    public int hashCode() {
        // Objects.hash folds the fields as ((31 + testId) * 31 + firstSequence) * 31 + count; for
        // 1, 2, 3 the steps give 32, then 994, then 30817.
        int hash = java.util.Objects.hash(
                testId,
                firstSequence,
                count
        );
        return hash;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Produces the class name followed by testId, firstSequence and count as name:value pairs
        // separated by commas, inside parentheses.
        sb.add("AuthorizedApiRequestProbeReportArguments(");

        sb.add("testId:");
        sb.add(testId);
        sb.add(", ");

        sb.add("firstSequence:");
        sb.add(firstSequence);
        sb.add(", ");

        sb.add("count:");
        sb.add(count);


        sb.add(')');
        return sb;
    }
}
