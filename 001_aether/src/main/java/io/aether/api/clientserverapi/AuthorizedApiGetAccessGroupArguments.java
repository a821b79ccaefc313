/*
 * Wraps one group identifier as call arguments and converts it to and from the binary wire form.
 * META_BODY writes or reads only that UUID. META is the outer entry point: it delegates to
 * META_BODY and makes every read failure surface as a SecurityConnectionDropException. Instances
 * are immutable and compare by the group identifier.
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

public class AuthorizedApiGetAccessGroupArguments implements ToString {
    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiGetAccessGroupArguments> META_BODY = new FastMetaType<AuthorizedApiGetAccessGroupArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiGetAccessGroupArguments obj, DataOut out) {

            // The body is the UUID alone, with no tag or length, so its size on the wire is just
            // that of the UUID encoding.
            FastMeta.META_UUID.serialize(serializeContext, obj.groupId, out);
        }

        @Override
        public AuthorizedApiGetAccessGroupArguments deserialize(

                MetaContext serializeContext, DataIn in
        ) {

            // Any read exception, such as a truncated stream, is rethrown as
            // SecurityConnectionDropException with a "Body error: " prefix.
            try {

                UUID groupId = FastMeta.META_UUID.deserialize(serializeContext, in);

                return new AuthorizedApiGetAccessGroupArguments(groupId);

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };

    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiGetAccessGroupArguments> META = new FastMetaType<AuthorizedApiGetAccessGroupArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiGetAccessGroupArguments obj, DataOut out) {

            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiGetAccessGroupArguments deserialize(MetaContext serializeContext, DataIn in) {

            // SecurityConnectionDropException from META_BODY passes through unchanged; any other
            // exception is labelled "Hierarchy error".
            try {

                return META_BODY.deserialize(serializeContext, in);

            } catch (SecurityConnectionDropException se) {

                throw se;

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID groupId;

    /**
     * groupId is not null-checked, so a null value is stored and sent as is.
     */
    public AuthorizedApiGetAccessGroupArguments(UUID groupId) {

        this.groupId = groupId;
    }

    public UUID getGroupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || !(o instanceof AuthorizedApiGetAccessGroupArguments)) return false;

        AuthorizedApiGetAccessGroupArguments that = (AuthorizedApiGetAccessGroupArguments) o;

        // Two null group identifiers count as equal; hashCode hashes the same single field to
        // match.
        return Objects.equals(groupId, that.groupId);
    }

    @Override
    public int hashCode() {

        return Objects.hash(groupId);
    }

    @Override
    public String toString() {

        return toString2();
    }

    @Override
    public AString toAString(AString sb) {

        // Appends AuthorizedApiGetAccessGroupArguments(groupId:...) to the builder and returns
        // that same builder for chaining.
        sb.add("AuthorizedApiGetAccessGroupArguments(");

        sb.add("groupId:"); sb.add(groupId);

        sb.add(')');
        return sb;
    }
}
