/*
 * Holds a pair of UUIDs as call arguments and converts them to and from the binary wire form.
 * META_BODY writes the two identifiers back to back and reads them back in the same order. META is
 * the entry point other code uses: it delegates to META_BODY and makes every read failure surface
 * as a SecurityConnectionDropException. Instances are immutable once built and compare equal when
 * both identifiers match.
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
 * Neither identifier is null-checked on construction, so null values reach the serializer as they
 * are.
 */
public class AuthorizedApiCheckAccessForSendMessage2Arguments implements ToString {
    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiCheckAccessForSendMessage2Arguments> META_BODY = new FastMetaType<AuthorizedApiCheckAccessForSendMessage2Arguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiCheckAccessForSendMessage2Arguments obj, DataOut out) {

            // uid1 is written before uid2, and deserialize reads in that same order; swapping
            // either side silently swaps the two values on the receiving end.
            FastMeta.META_UUID.serialize(serializeContext, obj.uid1, out);
            FastMeta.META_UUID.serialize(serializeContext, obj.uid2, out);
        }

        @Override
        public AuthorizedApiCheckAccessForSendMessage2Arguments deserialize(

                MetaContext serializeContext, DataIn in
        ) {

            // Any exception while reading, such as a truncated stream, is rethrown as
            // SecurityConnectionDropException with a "Body error: " prefix, so callers see only
            // that one failure type.
            try {

                UUID uid1 = FastMeta.META_UUID.deserialize(serializeContext, in);
                UUID uid2 = FastMeta.META_UUID.deserialize(serializeContext, in);

                return new AuthorizedApiCheckAccessForSendMessage2Arguments(uid1, uid2);

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };

    @SuppressWarnings("Duplicates")
    public static final FastMetaType<AuthorizedApiCheckAccessForSendMessage2Arguments> META = new FastMetaType<AuthorizedApiCheckAccessForSendMessage2Arguments>() {

        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiCheckAccessForSendMessage2Arguments obj, DataOut out) {

            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiCheckAccessForSendMessage2Arguments deserialize(MetaContext serializeContext, DataIn in) {

            // A SecurityConnectionDropException from META_BODY passes through unchanged so its
            // "Body error" message is not wrapped twice; any other exception becomes a "Hierarchy
            // error".
            try {

                return META_BODY.deserialize(serializeContext, in);

            } catch (SecurityConnectionDropException se) {

                throw se;

            } catch (Exception e) {

                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID uid1;

    protected final UUID uid2;

    public AuthorizedApiCheckAccessForSendMessage2Arguments(UUID uid1, UUID uid2) {

        this.uid1 = uid1;

        this.uid2 = uid2;
    }

    public UUID getUid1() {
        return uid1;
    }

    public UUID getUid2() {
        return uid2;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || !(o instanceof AuthorizedApiCheckAccessForSendMessage2Arguments)) return false;

        AuthorizedApiCheckAccessForSendMessage2Arguments that = (AuthorizedApiCheckAccessForSendMessage2Arguments) o;

        // Both fields must match, and Objects.equals counts two null identifiers as equal; the
        // instanceof test also accepts subclass instances.
        return Objects.equals(uid1, that.uid1) && Objects.equals(uid2, that.uid2);
    }

    @Override
    public int hashCode() {

        // Hashes exactly the fields equals compares, which keeps the two consistent for hash-based
        // collections.
        return Objects.hash(uid1, uid2);
    }

    @Override
    public String toString() {

        return toString2();
    }

    /**
     * Appends text of the form AuthorizedApiCheckAccessForSendMessage2Arguments(uid1:...,
     * uid2:...) to the given builder and returns that same builder so calls can be chained.
     */
    @Override
    public AString toAString(AString sb) {

        sb.add("AuthorizedApiCheckAccessForSendMessage2Arguments(");

        sb.add("uid1:"); sb.add(uid1);

        sb.add(", ");

        sb.add("uid2:"); sb.add(uid2);

        sb.add(')');
        return sb;
    }
}
