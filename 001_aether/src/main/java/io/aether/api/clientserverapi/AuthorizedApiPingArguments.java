/*
 * Carries the two long arguments of the ping call, both in milliseconds: the time until the next
 * connect and the length of an extra rx window. META_BODY writes them as two longs in a fixed
 * order and reads them back in the same order. META delegates to it and converts any stray failure
 * into a SecurityConnectionDropException, which drops the connection. The two values are fixed at
 * construction and define equality, hashing and the text form.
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
 * Arguments provided with call to {@link AuthorizedApi#ping(long, long)}.
 */
// [fastMeta]
public class AuthorizedApiPingArguments implements ToString {
//@formatter:on

    /**
    * Body type handler. For manual body field handling and pipeline alteration.
    */
    public static final FastMetaType<AuthorizedApiPingArguments> META_BODY = new FastMetaType<AuthorizedApiPingArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiPingArguments obj, DataOut out) {
            // Field order is the wire contract: nextConnectMsDuration goes first and rxWindowMs
            // second, and deserialize reads them in that same order. Swapping either side would
            // silently swap the two values.
            out.writeLong(obj.nextConnectMsDuration);
            out.writeLong(obj.rxWindowMs);
        }

        @Override public AuthorizedApiPingArguments deserialize(MetaContext context, DataIn in) {
            try {
                // Neither value is range checked; any exception while reading either long is
                // reported as a 'Body error:' connection drop.
                long nextConnectMsDuration = in.readLong();
                long rxWindowMs = in.readLong();
                AuthorizedApiPingArguments obj = new AuthorizedApiPingArguments(nextConnectMsDuration, rxWindowMs);
                return obj;
            } catch (Exception e) { // wrap in security exception.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
    * Type handler. Heavy body's and a possible instance.
    */
    public static final FastMetaType<AuthorizedApiPingArguments> META = new FastMetaType<AuthorizedApiPingArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiPingArguments obj, DataOut out) {
                META_BODY.serialize(context, obj, out);
        }

        @Override public AuthorizedApiPingArguments deserialize(MetaContext context, DataIn in) {

            try {
                // SecurityConnectionDropException is rethrown untouched; other exceptions are
                // wrapped with a 'Hierarchy error:' message.
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }

        }
    };

    protected final long nextConnectMsDuration;
    protected final long rxWindowMs;


    /**
    * Full constructor with 2 arguments.
    */
    public AuthorizedApiPingArguments(final long nextConnectMsDuration, final long rxWindowMs) {
        this.nextConnectMsDuration = nextConnectMsDuration;
        this.rxWindowMs = rxWindowMs;
    }
    
    // [getters]
    /**
     * Duration in ms until the next connect.
     */
    public long getNextConnectMsDuration() {
        return nextConnectMsDuration;
    }

    /**
     * Length in ms of an extra rx window.
     */
    public long getRxWindowMs() {
        return rxWindowMs;
    }

    // [/getters]

//[#special-methods]
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiPingArguments)) {
            return false;
        }
        final AuthorizedApiPingArguments that = (AuthorizedApiPingArguments) o;
        // Both fields must match; Objects.equals boxes each long and compares the values.
        return java.util.Objects.equals(nextConnectMsDuration, that.nextConnectMsDuration) &&
            java.util.Objects.equals(rxWindowMs, that.rxWindowMs);
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the two values as 31 * (31 + h1) + h2; with nextConnectMsDuration
        // 1000 and rxWindowMs 200 that is 31 * 1031 + 200 = 32161.
        return java.util.Objects.hash(nextConnectMsDuration, rxWindowMs);
    }

    @Override public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiPingArguments(");
        sb.add("nextConnectMsDuration:").add(nextConnectMsDuration);
        sb.add(", ");
        sb.add("rxWindowMs:").add(rxWindowMs);
        sb.add(')');
        return sb;
    }

//[/special-methods]
}
