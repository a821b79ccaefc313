/*
 * Wraps one short id as a request argument that travels as a single short value. META_BODY writes
 * and reads that value, and META delegates to it and rewraps unexpected exceptions as
 * SecurityConnectionDropException.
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

public class AuthorizedApiBackIdArguments implements ToString {
    public static final FastMetaType<AuthorizedApiBackIdArguments> META_BODY = new FastMetaType<AuthorizedApiBackIdArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiBackIdArguments value, DataOut out) {
            // Any short, from -32768 to 32767, is written without a range check.
            out.writeShort(value.id);
        }

        @Override public AuthorizedApiBackIdArguments deserialize(MetaContext context, DataIn in) {
            try {
                short id = in.readShort();
                return new AuthorizedApiBackIdArguments(id);
            } catch(Exception e) {
                // A failed read becomes a drop whose message starts with Body error.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };    public static final FastMetaType<AuthorizedApiBackIdArguments> META = new FastMetaType<AuthorizedApiBackIdArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiBackIdArguments value, DataOut out) {
            AuthorizedApiBackIdArguments.META_BODY.serialize(context, value, out);
        }

        @Override public AuthorizedApiBackIdArguments deserialize(MetaContext context, DataIn in) {
            try {
                return AuthorizedApiBackIdArguments.META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // The body's own drop passes through so its message is not wrapped twice.
                throw se;
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final short id;

    public AuthorizedApiBackIdArguments(short id) {
        this.id = id;
    }

    public short getId() { return id; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiBackIdArguments)) return false;
        // Objects.equals boxes both shorts and compares their values, so two instances with id 7
        // are equal.
        AuthorizedApiBackIdArguments that = (AuthorizedApiBackIdArguments) o;return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Boxes the short into a one-element hash, consistent with the value comparison in equals.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiBackIdArguments(");
        sb.add("id:"); sb.add(id);sb.add(')');
        return sb;
    }
}
