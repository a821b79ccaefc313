/*
 * Carries two long arguments, startsInMs and durationMs, and moves them on and off the wire
 * through a body codec that an outer codec wraps. META_BODY writes startsInMs and then durationMs,
 * and it reads them back in that same order, so changing the order on one side alone would
 * silently swap the two values. Read failures become a SecurityConnectionDropException. META
 * passes those through and wraps any other exception as a "Hierarchy error". Instances are
 * immutable, and equality and hashing cover both fields.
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

public class AuthorizedApiSetReceiveWindowArguments implements ToString {
    public static final FastMetaType<AuthorizedApiSetReceiveWindowArguments> META_BODY = new FastMetaType<AuthorizedApiSetReceiveWindowArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiSetReceiveWindowArguments obj, DataOut out) {
            // The field order here is the wire layout: for startsInMs 100 and durationMs 500, the
            // stream holds 100 first and then 500.
            out.writeLong(obj.startsInMs);
            out.writeLong(obj.durationMs);
        }

        @Override
        public AuthorizedApiSetReceiveWindowArguments deserialize(MetaContext context, DataIn in) {
            // Any exception while reading either value is converted into a connection drop with a
            // "Body error" message.
            try {
                final long startsInMs =in.readLong();
                final long durationMs =in.readLong();
                return new AuthorizedApiSetReceiveWindowArguments(startsInMs, durationMs);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AuthorizedApiSetReceiveWindowArguments> META = new FastMetaType<AuthorizedApiSetReceiveWindowArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiSetReceiveWindowArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiSetReceiveWindowArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    /**
     * Neither value is validated, so negative or zero values are kept and serialized unchanged.
     */
    protected final long startsInMs;
    protected final long durationMs;

    public AuthorizedApiSetReceiveWindowArguments(long startsInMs, long durationMs) {
        this.startsInMs = startsInMs;
        this.durationMs = durationMs;
    }

    public long getStartsInMs() {
        return startsInMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiSetReceiveWindowArguments)) return false;
        AuthorizedApiSetReceiveWindowArguments that = (AuthorizedApiSetReceiveWindowArguments) o;
        // Both fields must match, and the instanceof test lets subclass instances compare equal
        // when they hold the same values.
        return Objects.equals(startsInMs, that.startsInMs) && 
            Objects.equals(durationMs, that.durationMs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startsInMs, durationMs);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiSetReceiveWindowArguments(");
            sb.add("startsInMs:"); sb.add(startsInMs);
        sb.add(", ");
            sb.add("durationMs:"); sb.add(durationMs);
        sb.add(')');
        return sb;
    }
}
