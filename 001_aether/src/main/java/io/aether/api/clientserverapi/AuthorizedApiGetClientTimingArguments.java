/*
 * Carries one client UUID as a request argument and converts it to and from the wire. META is the
 * public codec and delegates to META_BODY, which encodes uid with FastMeta.META_UUID. An Exception
 * from decoding reaches callers as a SecurityConnectionDropException. Instances are immutable and
 * compare by uid.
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

public class AuthorizedApiGetClientTimingArguments implements ToString {

    /**
     * uid is the whole body, so reading must take exactly what FastMeta.META_UUID wrote. A failure
     * while reading becomes a SecurityConnectionDropException prefixed "Body error: ".
     */
    public static final FastMetaType<AuthorizedApiGetClientTimingArguments> META_BODY = new FastMetaType<AuthorizedApiGetClientTimingArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetClientTimingArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
        }

        @Override
        public AuthorizedApiGetClientTimingArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                return new AuthorizedApiGetClientTimingArguments(uid);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * Leaves a SecurityConnectionDropException from the body unchanged, so its message is not
     * re-prefixed. Any other exception is wrapped with "Hierarchy error: ".
     */
    public static final FastMetaType<AuthorizedApiGetClientTimingArguments> META = new FastMetaType<AuthorizedApiGetClientTimingArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetClientTimingArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiGetClientTimingArguments deserialize(MetaContext context, DataIn in) {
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
     * Assigned once; null is not rejected by the constructor, and equals and hashCode tolerate it
     * through the Objects helpers.
     */
    protected final UUID uid;

    public AuthorizedApiGetClientTimingArguments(UUID uid) {
        this.uid = uid;
    }

    public UUID getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiGetClientTimingArguments)) return false;
        AuthorizedApiGetClientTimingArguments that = (AuthorizedApiGetClientTimingArguments) o;
        return Objects.equals(uid, that.uid);
    }

    /**
     * Returns 31 + uid.hashCode(), or 31 for a null uid, matching equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiGetClientTimingArguments(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(')');
        return sb;
    }
}
