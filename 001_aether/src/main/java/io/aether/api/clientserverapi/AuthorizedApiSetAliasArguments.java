/*
 * Carries a single UUID alias as the argument of an authorized set-alias call and converts it to
 * and from the fastMeta wire format. The body is only FastMeta.META_UUID's encoding of the alias,
 * with no count or length prefix. META wraps META_BODY and reports any failure that is not already
 * a connection drop as a SecurityConnectionDropException.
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

public class AuthorizedApiSetAliasArguments implements ToString {
    public static final FastMetaType<AuthorizedApiSetAliasArguments> META_BODY = new FastMetaType<AuthorizedApiSetAliasArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSetAliasArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.alias, out);
        }

        @Override
        public AuthorizedApiSetAliasArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // Exceptions from reading the UUID are converted to a connection-drop exception
                // carrying "Body error: " and the original message.
                UUID alias = FastMeta.META_UUID.deserialize(serializeContext, in);
                return new AuthorizedApiSetAliasArguments(alias);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AuthorizedApiSetAliasArguments> META = new FastMetaType<AuthorizedApiSetAliasArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSetAliasArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiSetAliasArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                // Lets body errors through unchanged; only other exceptions are relabelled as
                // "Hierarchy error".
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID alias;

    public AuthorizedApiSetAliasArguments(UUID alias) {
        this.alias = alias;
    }

    public UUID getAlias() {
        return this.alias;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiSetAliasArguments)) {
            return false;
        }
        AuthorizedApiSetAliasArguments that = (AuthorizedApiSetAliasArguments) o;
        return Objects.equals(this.alias, that.alias);
    }

    @Override
    public int hashCode() {
        // Objects.hash of one value gives 31 plus the alias's hash code, or 31 when the alias is
        // null, so it agrees with the Objects.equals test above.
        return Objects.hash(this.alias);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Appends the class name, then "alias:" and the alias, then a closing parenthesis, and
        // returns the same builder so calls can be chained.
        sb.add("AuthorizedApiSetAliasArguments(");
        sb.add("alias:");
        sb.add(this.alias);
        sb.add(')');
        return sb;
    }
}
