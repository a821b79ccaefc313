/*
 * Wraps a single alias UUID and encodes it for the wire as one UUID through FastMeta.META_UUID.
 * META_BODY does the writing and reading. META delegates to it and makes any read failure end as
 * SecurityConnectionDropException. Equality and hashing depend only on the alias.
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

public class ClientApiSafeSendAliasArguments implements ToString {

  public static final FastMetaType<ClientApiSafeSendAliasArguments> META_BODY =
      new FastMetaType<ClientApiSafeSendAliasArguments>() {

        @Override
        public void serialize(MetaContext context, ClientApiSafeSendAliasArguments obj, DataOut out) {
          // The whole body is this one UUID; no count or other field precedes or follows it.
          FastMeta.META_UUID.serialize(context, obj.alias, out);
        }

        @Override
        public ClientApiSafeSendAliasArguments deserialize(MetaContext context, DataIn in) {
          try {
            UUID alias = FastMeta.META_UUID.deserialize(context, in);
            return new ClientApiSafeSendAliasArguments(alias);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };

  public static final FastMetaType<ClientApiSafeSendAliasArguments> META =
      new FastMetaType<ClientApiSafeSendAliasArguments>() {

        @Override
        public void serialize(MetaContext context, ClientApiSafeSendAliasArguments obj, DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendAliasArguments deserialize(MetaContext context, DataIn in) {
          try {
            return META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
            throw se;
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
        }
      };

  /**
   * The constructor does not check for null, so this may hold null.
   */
  protected final UUID alias;
  public ClientApiSafeSendAliasArguments(UUID alias) {
    this.alias = alias;
  }

  public UUID getAlias() {
    return alias;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendAliasArguments)) return false;
    ClientApiSafeSendAliasArguments that = (ClientApiSafeSendAliasArguments) o;
    // Objects.equals compares null-safely, so two instances with null aliases are equal.
    return Objects.equals(alias, that.alias);
  }

  @Override
  public int hashCode() {
    // Consistent with equals, because it is built from the same single field.
    return Objects.hash(alias);
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    // Renders as ClientApiSafeSendAliasArguments(alias:...).
    sb.add("ClientApiSafeSendAliasArguments(");
    sb.add("alias:");
    sb.add(alias);
    sb.add(')');
    return sb;
  }
}
