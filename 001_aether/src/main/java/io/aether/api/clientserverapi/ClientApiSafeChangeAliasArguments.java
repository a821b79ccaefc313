/*
 * Holds a single alias UUID and serializes it as exactly one UUID, with no count or tag. META
 * delegates to META_BODY and reports every failure as SecurityConnectionDropException.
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

public class ClientApiSafeChangeAliasArguments implements ToString {

    /**
     * The constructor does not check this for null.
     */
    protected final UUID alias;

    public ClientApiSafeChangeAliasArguments(UUID alias) {
        this.alias = alias;
    }

    public UUID getAlias() { return alias; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeChangeAliasArguments)) return false;
        ClientApiSafeChangeAliasArguments that = (ClientApiSafeChangeAliasArguments) o;
        // Objects.equals treats two null aliases as equal, and hashCode is consistent with that.
        return Objects.equals(this.alias, that.alias);
    }

    @Override public int hashCode() { return Objects.hash(alias); }
    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeChangeAliasArguments(");
        // The output has the form ClientApiSafeChangeAliasArguments(alias:<uuid>).
        sb.add("alias:").add(alias).add(')');
        return sb;
    }

    public static final FastMetaType<ClientApiSafeChangeAliasArguments> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext ctx, ClientApiSafeChangeAliasArguments obj, DataOut out) {
            // Nothing else is written, so the body is exactly one UUID.
            FastMeta.META_UUID.serialize(ctx, obj.alias, out);
        }
        @Override public ClientApiSafeChangeAliasArguments deserialize(MetaContext ctx, DataIn in) {
            // Any failure, such as too few bytes left for a UUID, is rethrown as
            // SecurityConnectionDropException with a "Body error" message.
            try {
                UUID alias = FastMeta.META_UUID.deserialize(ctx, in);
                return new ClientApiSafeChangeAliasArguments(alias);
            } catch (Exception e) { throw new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };

    public static final FastMetaType<ClientApiSafeChangeAliasArguments> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext ctx, ClientApiSafeChangeAliasArguments obj, DataOut out) { META_BODY.serialize(ctx, obj, out); }
        @Override public ClientApiSafeChangeAliasArguments deserialize(MetaContext ctx, DataIn in) {
            // Drop exceptions from META_BODY pass through unchanged, and any other exception is
            // rewrapped with a "Hierarchy error" message.
            try { return META_BODY.deserialize(ctx, in); } catch(SecurityConnectionDropException se){throw se;} catch(Exception e){throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());}
        }
    };
}
