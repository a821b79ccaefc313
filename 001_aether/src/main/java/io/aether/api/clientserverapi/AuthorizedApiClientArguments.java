/*
 * Bundles a UUID with a ClientApiStream as call arguments and converts the pair to and from the
 * binary wire form. META_BODY writes the UUID first and then hands the stream to
 * ClientApiStream.META, reading them back in the same order. META wraps META_BODY so that callers
 * only ever see SecurityConnectionDropException on a failed read. The stream is required, while
 * the UUID may be null.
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
 * Immutable after construction: both fields are final and have no setters.
 */
public class AuthorizedApiClientArguments implements ToString {
    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiClientArguments> META_BODY = new FastMetaType<AuthorizedApiClientArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiClientArguments obj, DataOut out) {

            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
            // Serializing the stream is delegated entirely to ClientApiStream.META, so its byte
            // layout follows whatever that type defines.
            ClientApiStream.META.serialize(serializeContext, obj.stream, out);
        }

        @Override
        public AuthorizedApiClientArguments deserialize(

                MetaContext serializeContext, DataIn in
        ) {

            // If ClientApiStream.META ever yields null, the constructor's NullPointerException is
            // caught below and turns into SecurityConnectionDropException("Body error: Field
            // 'stream' cannot be null.").
            try {

                UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
                ClientApiStream stream = ClientApiStream.META.deserialize(serializeContext, in);

                return new AuthorizedApiClientArguments(uid, stream);

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };

    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiClientArguments> META = new FastMetaType<AuthorizedApiClientArguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiClientArguments obj, DataOut out) {

            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiClientArguments deserialize(MetaContext serializeContext, DataIn in) {

            // A SecurityConnectionDropException from META_BODY is rethrown unchanged; any other
            // exception gets a "Hierarchy error: " prefix.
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

    protected final ClientApiStream stream;

    public AuthorizedApiClientArguments(UUID uid, ClientApiStream stream) {

        // Only the stream is checked; a null uid is accepted and stored as is.
        if (stream == null) throw new NullPointerException("Field 'stream' cannot be null.");

        this.uid = uid;

        this.stream = stream;
    }

    public UUID getUid() {
        return uid;
    }

    public ClientApiStream getStream() {
        return stream;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || !(o instanceof AuthorizedApiClientArguments)) return false;

        AuthorizedApiClientArguments that = (AuthorizedApiClientArguments) o;

        // Equality and hashCode both cover uid and stream together; the stream comparison relies
        // on ClientApiStream's own equals.
        return Objects.equals(uid, that.uid) && Objects.equals(stream, that.stream);
    }

    @Override
    public int hashCode() {

        return Objects.hash(uid, stream);
    }

    @Override
    public String toString() {

        return toString2();
    }

    @Override
    public AString toAString(AString sb) {

        // Produces text of the form AuthorizedApiClientArguments(uid:..., stream:...) and returns
        // the same builder for chaining.
        sb.add("AuthorizedApiClientArguments(");

        sb.add("uid:"); sb.add(uid);

        sb.add(", ");

        sb.add("stream:"); sb.add(stream);

        sb.add(')');
        return sb;
    }
}
