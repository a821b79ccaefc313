/*
 * Holds a single uid and serializes it as exactly one UUID, with no count or tag. META delegates
 * to META_BODY and reports every failure as SecurityConnectionDropException.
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

public class ClientApiSafeChangeParentArguments implements ToString {

    /**
     * The constructor does not check this for null.
     */
    protected final UUID uid;

    public ClientApiSafeChangeParentArguments(UUID uid) {
        this.uid = uid;
    }

    public UUID getUid() { return uid; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeChangeParentArguments)) return false;
        ClientApiSafeChangeParentArguments that = (ClientApiSafeChangeParentArguments) o;
        // Objects.equals treats two null uids as equal, and hashCode is consistent with that.
        return Objects.equals(this.uid, that.uid);
    }

    @Override public int hashCode() { return Objects.hash(uid); }
    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeChangeParentArguments(");
        // The output has the form ClientApiSafeChangeParentArguments(uid:<uuid>).
        sb.add("uid:").add(uid).add(')');
        return sb;
    }

    public static final FastMetaType<ClientApiSafeChangeParentArguments> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext ctx, ClientApiSafeChangeParentArguments obj, DataOut out) {
            // Nothing else is written, so the body is exactly one UUID.
            FastMeta.META_UUID.serialize(ctx, obj.uid, out);
        }
        @Override public ClientApiSafeChangeParentArguments deserialize(MetaContext ctx, DataIn in) {
            // Any failure, such as too few bytes left for a UUID, is rethrown as
            // SecurityConnectionDropException with a "Body error" message.
            try {
                UUID uid = FastMeta.META_UUID.deserialize(ctx, in);
                return new ClientApiSafeChangeParentArguments(uid);
            } catch (Exception e) { throw new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };

    public static final FastMetaType<ClientApiSafeChangeParentArguments> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext ctx, ClientApiSafeChangeParentArguments obj, DataOut out) { META_BODY.serialize(ctx, obj, out); }
        @Override public ClientApiSafeChangeParentArguments deserialize(MetaContext ctx, DataIn in) {
            // Drop exceptions from META_BODY pass through unchanged, and any other exception is
            // rewrapped with a "Hierarchy error" message.
            try { return META_BODY.deserialize(ctx, in); } catch(SecurityConnectionDropException se){throw se;} catch(Exception e){throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());}
        }
    };
}
