/*
 * Wraps one UUID as call arguments and converts it to and from the binary wire form. META_BODY
 * writes or reads only that identifier. META delegates to META_BODY and makes every read failure
 * surface as a SecurityConnectionDropException. Instances are immutable and compare by the
 * identifier alone.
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

public class AuthorizedApiGetAccessGroupsArguments implements ToString {
    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiGetAccessGroupsArguments> META_BODY = new FastMetaType<AuthorizedApiGetAccessGroupsArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiGetAccessGroupsArguments obj, DataOut out) {

            // Only the UUID is written, with no tag or length around it, so the reader must
            // already expect this type.
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
        }

        @Override
        public AuthorizedApiGetAccessGroupsArguments deserialize(

                MetaContext serializeContext, DataIn in
        ) {

            // Any read exception is rethrown as SecurityConnectionDropException with a "Body
            // error: " prefix, so callers handle a single failure type.
            try {

                UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);

                return new AuthorizedApiGetAccessGroupsArguments(uid);

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };

    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiGetAccessGroupsArguments> META = new FastMetaType<AuthorizedApiGetAccessGroupsArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiGetAccessGroupsArguments obj, DataOut out) {

            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiGetAccessGroupsArguments deserialize(MetaContext serializeContext, DataIn in) {

            // SecurityConnectionDropException from META_BODY passes through unchanged; anything
            // else is wrapped as a "Hierarchy error".
            try {

                return META_BODY.deserialize(serializeContext, in);

            } catch (SecurityConnectionDropException se) {

                throw se;

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID uid;

    /**
     * uid is not null-checked, so a null identifier is stored and serialized as is.
     */
    public AuthorizedApiGetAccessGroupsArguments(UUID uid) {

        this.uid = uid;
    }

    public UUID getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || !(o instanceof AuthorizedApiGetAccessGroupsArguments)) return false;

        AuthorizedApiGetAccessGroupsArguments that = (AuthorizedApiGetAccessGroupsArguments) o;

        // Objects.equals treats two null identifiers as equal, and hashCode hashes the same field
        // to stay consistent.
        return Objects.equals(uid, that.uid);
    }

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

        // Appends AuthorizedApiGetAccessGroupsArguments(uid:...) to the builder and returns that
        // same builder for chaining.
        sb.add("AuthorizedApiGetAccessGroupsArguments(");

        sb.add("uid:"); sb.add(uid);

        sb.add(')');
        return sb;
    }
}
