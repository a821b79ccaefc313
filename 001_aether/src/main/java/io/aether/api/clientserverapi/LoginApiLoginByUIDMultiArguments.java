/*
 * Carries the arguments of a login-by-UID call that also has a short back id: a UUID, that short
 * and a nested LoginStream payload. META_BODY writes and reads the three fields in a fixed order,
 * and META wraps it. Every read failure surfaces as SecurityConnectionDropException: META passes
 * one thrown by META_BODY through unchanged and wraps any other exception with a "Hierarchy error"
 * prefix.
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

public class LoginApiLoginByUIDMultiArguments implements ToString {
    public static final FastMetaType<LoginApiLoginByUIDMultiArguments> META_BODY = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, LoginApiLoginByUIDMultiArguments obj, DataOut out) {
            // The order here must match deserialize: the UUID, then backId as a short, then the
            // stream through LoginStream.META, which for a deferred Out first generates its bytes.
            FastMeta.META_UUID.serialize(ctx, obj.uid, out);
            out.writeShort(obj.backId);
            LoginStream.META.serialize(ctx, obj.data, out);
        }

        @Override
        public LoginApiLoginByUIDMultiArguments deserialize(MetaContext ctx, DataIn in) {
            try {
                var uid = FastMeta.META_UUID.deserialize(ctx, in);
                var backId = in.readShort();
                // Yields a LoginStream.In bound to ctx; its bytes are not decoded here, and a
                // caller must configure it and call accept.
                var data = LoginStream.META.deserialize(ctx, in);
                return new LoginApiLoginByUIDMultiArguments(
                        uid,
                        backId,
                        data
                );
            } catch (Exception e) {
                // Any exception, including the constructor's NullPointerException, becomes a
                // connection-dropping error, so malformed input never yields a partly built
                // object.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<LoginApiLoginByUIDMultiArguments> META = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, LoginApiLoginByUIDMultiArguments obj, DataOut out) {
            META_BODY.serialize(ctx, obj, out);
        }

        @Override
        public LoginApiLoginByUIDMultiArguments deserialize(MetaContext ctx, DataIn in) {
            try {
                return META_BODY.deserialize(ctx, in);
            } catch (SecurityConnectionDropException se) {
                // Rethrown as is so an error from META_BODY keeps its "Body error" message instead
                // of being wrapped a second time.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID uid;
    protected final short backId;
    protected final LoginStream data;

    public LoginApiLoginByUIDMultiArguments(
            UUID uid,
            short backId,
            LoginStream data
    ) {
        // Only data is checked; uid may be null, and equals and hashCode still work for it through
        // Objects.
        if (data == null) {
            throw new NullPointerException("Field 'data' cannot be null.");
        }
        this.uid = uid;
        this.backId = backId;
        this.data = data;
    }

    public UUID getUid() { return uid; }
    public short getBackId() { return backId; }
    public LoginStream getData() { return data; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test accepts subclasses, so a subclass instance with equal fields
        // compares equal.
        if (o == null || !(o instanceof LoginApiLoginByUIDMultiArguments)) return false;
        LoginApiLoginByUIDMultiArguments that = (LoginApiLoginByUIDMultiArguments) o;
        // backId is boxed for Objects.equals, so it is plain value equality. LoginStream does not
        // override equals, so two argument objects are equal only when they share the same stream
        // instance, and hashCode follows the same identity.
        return Objects.equals(uid, that.uid) &&
               Objects.equals(backId, that.backId) &&
               Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, backId, data);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("LoginApiLoginByUIDMultiArguments(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(", ");
        sb.add("backId:");
        sb.add(backId);
        sb.add(", ");
        sb.add("data:");
        sb.add(data);
        sb.add(')');
        return sb;
    }
}
