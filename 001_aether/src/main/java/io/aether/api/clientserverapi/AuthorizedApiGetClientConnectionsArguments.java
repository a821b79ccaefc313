/*
 * Carries a client UUID and an int limit as request arguments and encodes them through two
 * FastMetaType codecs. META is the entry point and delegates to META_BODY, which writes uid and
 * then limit and reads them back in the same order. Decoding failures surface as
 * SecurityConnectionDropException. The object is immutable and compares by both fields.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class AuthorizedApiGetClientConnectionsArguments implements ToString {

    /**
     * uid goes first and limit second. deserialize must mirror this order exactly, or limit would
     * be read from the wrong bytes.
     */
    public static final FastMetaType<AuthorizedApiGetClientConnectionsArguments> META_BODY = new FastMetaType<AuthorizedApiGetClientConnectionsArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetClientConnectionsArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            out.writeInt(obj.limit);
        }

        @Override
        public AuthorizedApiGetClientConnectionsArguments deserialize(MetaContext context, DataIn in) {
            // Any exception during the two reads is converted to a SecurityConnectionDropException
            // whose message starts with "Body error: ".
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                int limit = in.readInt();
                return new AuthorizedApiGetClientConnectionsArguments(uid, limit);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * Keeps a SecurityConnectionDropException from the body unchanged and wraps any other
     * exception with a "Hierarchy error: " prefix. Every Exception from decoding therefore reaches
     * callers as that one type.
     */
    public static final FastMetaType<AuthorizedApiGetClientConnectionsArguments> META = new FastMetaType<AuthorizedApiGetClientConnectionsArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetClientConnectionsArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiGetClientConnectionsArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID uid;
    protected final int limit;

    /**
     * Stores both values unchanged; a null uid or a zero or negative limit is accepted here.
     */
    public AuthorizedApiGetClientConnectionsArguments(UUID uid, int limit) {
        this.uid = uid;
        this.limit = limit;
    }

    public UUID getUid() {
        return uid;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiGetClientConnectionsArguments)) return false;
        AuthorizedApiGetClientConnectionsArguments that = (AuthorizedApiGetClientConnectionsArguments) o;
        return Objects.equals(uid, that.uid) &&
                Objects.equals(limit, that.limit);
    }

    /**
     * Objects.hash(uid, limit) computes 31 * (31 + hash of uid) + limit, where a null uid hashes
     * as 0. For example, uid null and limit 10 gives 971.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uid, limit);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Produces the class name, then "uid:" with the uid, ", limit:" with the limit, and a closing
     * parenthesis, all appended to sb.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiGetClientConnectionsArguments(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(", ");
        sb.add("limit:");
        sb.add(limit);
        sb.add(')');
        return sb;
    }
}
