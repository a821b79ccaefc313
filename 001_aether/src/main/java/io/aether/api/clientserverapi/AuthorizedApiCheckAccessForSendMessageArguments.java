/*
 * Wraps a single UUID as call arguments and converts it to and from the binary wire form.
 * META_BODY writes or reads just that one identifier. META is the outer entry point: it delegates
 * to META_BODY and makes every read failure surface as a SecurityConnectionDropException.
 * Instances are immutable and compare by the identifier alone.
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

/**
 * The identifier is not null-checked on construction, so a null value reaches the serializer as it
 * is.
 */
public class AuthorizedApiCheckAccessForSendMessageArguments implements ToString {
    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiCheckAccessForSendMessageArguments> META_BODY = new FastMetaType<AuthorizedApiCheckAccessForSendMessageArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiCheckAccessForSendMessageArguments obj, DataOut out) {

            // Nothing but the UUID is written, with no tag or length before it, so the reader has
            // to know in advance that this type comes next.
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
        }

        @Override
        public AuthorizedApiCheckAccessForSendMessageArguments deserialize(

                MetaContext serializeContext, DataIn in
        ) {

            // Any read exception, for example from a stream that ends early, is rethrown as
            // SecurityConnectionDropException prefixed with "Body error: ".
            try {

                UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);

                return new AuthorizedApiCheckAccessForSendMessageArguments(uid);

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };

    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiCheckAccessForSendMessageArguments> META = new FastMetaType<AuthorizedApiCheckAccessForSendMessageArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiCheckAccessForSendMessageArguments obj, DataOut out) {

            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiCheckAccessForSendMessageArguments deserialize(MetaContext serializeContext, DataIn in) {

            // A SecurityConnectionDropException from META_BODY is rethrown as is, so its message
            // keeps a single prefix; any other exception is labelled "Hierarchy error".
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

    public AuthorizedApiCheckAccessForSendMessageArguments(UUID uid) {

        this.uid = uid;
    }

    public UUID getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || !(o instanceof AuthorizedApiCheckAccessForSendMessageArguments)) return false;

        AuthorizedApiCheckAccessForSendMessageArguments that = (AuthorizedApiCheckAccessForSendMessageArguments) o;

        // Objects.equals treats two null identifiers as equal, and hashCode hashes the same single
        // field to stay consistent with this.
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

        // Appends AuthorizedApiCheckAccessForSendMessageArguments(uid:...) to the builder and
        // returns that same builder for chaining.
        sb.add("AuthorizedApiCheckAccessForSendMessageArguments(");

        sb.add("uid:"); sb.add(uid);

        sb.add(')');
        return sb;
    }
}
