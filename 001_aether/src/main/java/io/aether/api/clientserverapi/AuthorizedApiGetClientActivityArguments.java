/*
 * Carries the arguments of an activity query: a client UUID, two long time bounds and an int
 * limit. It maps them to and from the wire through two FastMetaType codecs. META delegates to
 * META_BODY, which writes the fields in the order uid, fromTime, toTime, limit and reads them back
 * in that same order before building the immutable object. An Exception raised while decoding
 * reaches callers as a SecurityConnectionDropException. Equality, hashing and the text form each
 * cover all four fields.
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

public class AuthorizedApiGetClientActivityArguments implements ToString {

    /**
     * The write order here is the wire format. deserialize must read uid, fromTime, toTime and
     * limit in exactly this sequence, so adding or reordering a field means changing both methods
     * together.
     */
    public static final FastMetaType<AuthorizedApiGetClientActivityArguments> META_BODY = new FastMetaType<AuthorizedApiGetClientActivityArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetClientActivityArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            out.writeLong(obj.fromTime);
            out.writeLong(obj.toTime);
            out.writeInt(obj.limit);
        }

        @Override
        public AuthorizedApiGetClientActivityArguments deserialize(MetaContext context, DataIn in) {
            // Each read is a separate statement so that bytes are consumed in the written order.
            // Any exception from them is turned into a SecurityConnectionDropException prefixed
            // "Body error: ".
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                long fromTime = in.readLong();
                long toTime = in.readLong();
                int limit = in.readInt();
                return new AuthorizedApiGetClientActivityArguments(uid, fromTime, toTime, limit);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * Passes straight through to META_BODY. A SecurityConnectionDropException is rethrown as is so
     * the body's message survives, and any other exception is wrapped with "Hierarchy error: ".
     */
    public static final FastMetaType<AuthorizedApiGetClientActivityArguments> META = new FastMetaType<AuthorizedApiGetClientActivityArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetClientActivityArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiGetClientActivityArguments deserialize(MetaContext context, DataIn in) {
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
    protected final long fromTime;
    protected final long toTime;
    protected final int limit;

    /**
     * Stores the values exactly as given. This class does not compare fromTime with toTime or
     * check the sign of limit, so whatever the sender wrote is carried through.
     */
    public AuthorizedApiGetClientActivityArguments(UUID uid, long fromTime, long toTime, int limit) {
        this.uid = uid;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.limit = limit;
    }

    public UUID getUid() {
        return uid;
    }

    public long getFromTime() {
        return fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Objects.equals on the long and int fields compares boxed values, which gives the same result
     * as == on the primitives.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiGetClientActivityArguments)) return false;
        AuthorizedApiGetClientActivityArguments that = (AuthorizedApiGetClientActivityArguments) o;
        return Objects.equals(uid, that.uid) &&
                Objects.equals(fromTime, that.fromTime) &&
                Objects.equals(toTime, that.toTime) &&
                Objects.equals(limit, that.limit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, fromTime, toTime, limit);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Writes each field as label and value, in the same order as the wire format, separated by ",
     * " and enclosed in the class name and parentheses.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiGetClientActivityArguments(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(", ");
        sb.add("fromTime:");
        sb.add(fromTime);
        sb.add(", ");
        sb.add("toTime:");
        sb.add(toTime);
        sb.add(", ");
        sb.add("limit:");
        sb.add(limit);
        sb.add(')');
        return sb;
    }
}
