/*
 * Carries a single long argument and converts it to and from the wire through two FastMetaType
 * codecs. META_BODY writes and reads the bare value, and it turns any read failure into a
 * SecurityConnectionDropException tagged "Body error". META is the outer codec: it delegates to
 * META_BODY, passes drop exceptions through unchanged and wraps any other exception as "Hierarchy
 * error". The object is immutable once built, and equality, hashing and text output depend only on
 * delayMillis.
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

public class AuthorizedApiSetNextReadDelayArguments implements ToString {
    public static final FastMetaType<AuthorizedApiSetNextReadDelayArguments> META_BODY = new FastMetaType<AuthorizedApiSetNextReadDelayArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiSetNextReadDelayArguments obj, DataOut out) {
            out.writeLong(obj.delayMillis);
        }

        @Override
        public AuthorizedApiSetNextReadDelayArguments deserialize(MetaContext context, DataIn in) {
            // Any failure while reading, such as running out of input, becomes a connection drop
            // rather than a partly built object.
            try {
                final long delayMillis =in.readLong();
                return new AuthorizedApiSetNextReadDelayArguments(delayMillis);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AuthorizedApiSetNextReadDelayArguments> META = new FastMetaType<AuthorizedApiSetNextReadDelayArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiSetNextReadDelayArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiSetNextReadDelayArguments deserialize(MetaContext context, DataIn in) {
            try {
                // Drop exceptions from the body are rethrown as they are, so their "Body error"
                // message is not wrapped a second time.
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    /**
     * Stored exactly as given, with no range check, so zero or negative values are accepted and
     * sent.
     */
    protected final long delayMillis;

    public AuthorizedApiSetNextReadDelayArguments(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets an instance of a subclass compare equal to this class when its
        // delayMillis matches.
        if (o == null || !(o instanceof AuthorizedApiSetNextReadDelayArguments)) return false;
        AuthorizedApiSetNextReadDelayArguments that = (AuthorizedApiSetNextReadDelayArguments) o;
        return Objects.equals(delayMillis, that.delayMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hash(delayMillis);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiSetNextReadDelayArguments(");
            sb.add("delayMillis:"); sb.add(delayMillis);
        sb.add(')');
        return sb;
    }
}
