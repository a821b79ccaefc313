/*
 * Carries one UUID as a request argument and converts it to and from the wire through two
 * FastMetaType codecs. META is the entry point: it delegates to META_BODY, which writes uid with
 * FastMeta.META_UUID and reads it back the same way. Any Exception raised while decoding reaches
 * callers as a SecurityConnectionDropException. Instances are immutable and compare by uid alone.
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

public class AuthorizedApiGetAllAccessedClientsArguments implements ToString {

    /**
     * The body is only uid, so the read must consume exactly what serialize wrote. An exception
     * while decoding becomes a SecurityConnectionDropException prefixed "Body error: ".
     */
    public static final FastMetaType<AuthorizedApiGetAllAccessedClientsArguments> META_BODY = new FastMetaType<AuthorizedApiGetAllAccessedClientsArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetAllAccessedClientsArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
        }

        @Override
        public AuthorizedApiGetAllAccessedClientsArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                return new AuthorizedApiGetAllAccessedClientsArguments(uid);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * Rethrows the body's SecurityConnectionDropException untouched so its message keeps the "Body
     * error" prefix and is not wrapped twice. Any other exception is wrapped with a "Hierarchy
     * error: " prefix instead.
     */
    public static final FastMetaType<AuthorizedApiGetAllAccessedClientsArguments> META = new FastMetaType<AuthorizedApiGetAllAccessedClientsArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetAllAccessedClientsArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiGetAllAccessedClientsArguments deserialize(MetaContext context, DataIn in) {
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
     * Set once in the constructor, which does not reject null. equals and hashCode go through
     * Objects helpers, which accept a null uid.
     */
    protected final UUID uid;

    public AuthorizedApiGetAllAccessedClientsArguments(UUID uid) {
        this.uid = uid;
    }

    public UUID getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiGetAllAccessedClientsArguments)) return false;
        AuthorizedApiGetAllAccessedClientsArguments that = (AuthorizedApiGetAllAccessedClientsArguments) o;
        return Objects.equals(uid, that.uid);
    }

    /**
     * Objects.hash with one argument gives 31 + uid.hashCode(), or 31 when uid is null, so equal
     * objects always hash alike.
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
        sb.add("AuthorizedApiGetAllAccessedClientsArguments(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(')');
        return sb;
    }
}
