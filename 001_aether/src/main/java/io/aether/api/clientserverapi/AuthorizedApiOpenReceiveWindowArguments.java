/*
 * Wraps the single long argument of openReceiveWindow, a duration in milliseconds, and moves it on
 * and off the wire. META_BODY writes it with DataOut.writeLong and reads it with DataIn.readLong.
 * META calls the body handler and turns any other failure into a SecurityConnectionDropException,
 * so a malformed frame drops the connection. Instances cannot change after construction and
 * compare by value.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * Arguments provided with call to {@link AuthorizedApi#openReceiveWindow(long)}.
 */
// [fastMeta]
public class AuthorizedApiOpenReceiveWindowArguments implements ToString {
//@formatter:on

    /**
    * Body type handler. For manual body field handling and pipeline alteration.
    */
    public static final FastMetaType<AuthorizedApiOpenReceiveWindowArguments> META_BODY = new FastMetaType<AuthorizedApiOpenReceiveWindowArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiOpenReceiveWindowArguments obj, DataOut out) {
            // The body is just this one long; the receiving side must read it with readLong at the
            // same position.
            out.writeLong(obj.durationMs);
        }

        @Override public AuthorizedApiOpenReceiveWindowArguments deserialize(MetaContext context, DataIn in) {
            try {
                // Any value is accepted here, zero or negative included; there is no range check
                // before the instance is built. A read failure surfaces as a
                // SecurityConnectionDropException prefixed with 'Body error:'.
                long durationMs = in.readLong();
                AuthorizedApiOpenReceiveWindowArguments obj = new AuthorizedApiOpenReceiveWindowArguments(durationMs);
                return obj;
            } catch (Exception e) { // wrap in security exception.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
    * Type handler. Heavy body's and a possible instance.
    */
    public static final FastMetaType<AuthorizedApiOpenReceiveWindowArguments> META = new FastMetaType<AuthorizedApiOpenReceiveWindowArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiOpenReceiveWindowArguments obj, DataOut out) {
                META_BODY.serialize(context, obj, out);
        }

        @Override public AuthorizedApiOpenReceiveWindowArguments deserialize(MetaContext context, DataIn in) {

            try {
                // Exceptions that are already SecurityConnectionDropException pass through
                // unchanged; anything else becomes a 'Hierarchy error:' drop.
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }

        }
    };

    protected final long durationMs;


    /**
    * Full constructor with 1 arguments.
    */
    public AuthorizedApiOpenReceiveWindowArguments(final long durationMs) {
        this.durationMs = durationMs;
    }
    
    // [getters]
    /**
     * For how long receive window must be opened.
     */
    public long getDurationMs() {
        return durationMs;
    }

    // [/getters]

//[#special-methods]
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiOpenReceiveWindowArguments)) {
            return false;
        }
        final AuthorizedApiOpenReceiveWindowArguments that = (AuthorizedApiOpenReceiveWindowArguments) o;
        // Objects.equals boxes both longs to Long, so two instances are equal exactly when their
        // durations are the same number.
        return java.util.Objects.equals(durationMs, that.durationMs);
    }

    @Override
    public int hashCode() {
        // Objects.hash of one long is 31 plus Long.hashCode of it; for a durationMs of 5000 that
        // gives 31 + 5000 = 5031.
        return java.util.Objects.hash(durationMs);
    }

    @Override public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiOpenReceiveWindowArguments(");
        sb.add("durationMs:").add(durationMs);
        sb.add(')');
        return sb;
    }

//[/special-methods]
}
