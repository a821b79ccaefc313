/*
 * Carries the arguments of a message query: a client UUID, a time window as two longs and an int
 * limit. META delegates to META_BODY, which writes uid, fromTime, toTime and limit in that order
 * and reads them back in the same order to build an immutable instance. An Exception raised during
 * decoding is rethrown as a SecurityConnectionDropException. equals, hashCode and toAString all
 * take every field into account.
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

public class AuthorizedApiGetClientMessagesArguments implements ToString {

    /**
     * Both longs are written between uid and limit. The reader below depends on this exact
     * sequence, so both methods must change together.
     */
    public static final FastMetaType<AuthorizedApiGetClientMessagesArguments> META_BODY = new FastMetaType<AuthorizedApiGetClientMessagesArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetClientMessagesArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            out.writeLong(obj.fromTime);
            out.writeLong(obj.toTime);
            out.writeInt(obj.limit);
        }

        @Override
        public AuthorizedApiGetClientMessagesArguments deserialize(MetaContext context, DataIn in) {
            // Reads happen in the order the fields were written. Any exception here is rethrown as
            // a SecurityConnectionDropException prefixed "Body error: ".
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                long fromTime = in.readLong();
                long toTime = in.readLong();
                int limit = in.readInt();
                return new AuthorizedApiGetClientMessagesArguments(uid, fromTime, toTime, limit);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * Delegates to META_BODY, passing its SecurityConnectionDropException through unchanged and
     * wrapping any other exception with "Hierarchy error: ".
     */
    public static final FastMetaType<AuthorizedApiGetClientMessagesArguments> META = new FastMetaType<AuthorizedApiGetClientMessagesArguments>() {
        @Override
        public void serialize(MetaContext context, AuthorizedApiGetClientMessagesArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiGetClientMessagesArguments deserialize(MetaContext context, DataIn in) {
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
    /**
     * The two time bounds are kept as raw longs. This class attaches no unit or bound meaning to
     * them and only carries them.
     */
    protected final long fromTime;
    protected final long toTime;
    protected final int limit;

    public AuthorizedApiGetClientMessagesArguments(UUID uid, long fromTime, long toTime, int limit) {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiGetClientMessagesArguments)) return false;
        AuthorizedApiGetClientMessagesArguments that = (AuthorizedApiGetClientMessagesArguments) o;
        return Objects.equals(uid, that.uid) &&
                Objects.equals(fromTime, that.fromTime) &&
                Objects.equals(toTime, that.toTime) &&
                Objects.equals(limit, that.limit);
    }

    /**
     * Objects.hash boxes each long, so each contributes Long.hashCode, which is (int)(v ^ (v >>>
     * 32)). For example, a fromTime of 5 contributes 5.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uid, fromTime, toTime, limit);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Lists the fields as label and value in wire order, separated by ", ", between the class name
     * with "(" and a closing ")".
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiGetClientMessagesArguments(");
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
