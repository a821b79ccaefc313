/*
 * Carries the outcome of adding a client to an access group: a group UUID, a client UUID and a
 * success flag. META_BODY writes the two UUIDs through FastMeta.META_UUID and then the flag as a
 * single byte, and reads them back in the same order. META wraps META_BODY so every read failure
 * becomes SecurityConnectionDropException. No field is checked for null.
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

public class ClientApiSafeSendAddToAccessGroupResultArguments implements ToString {

  public static final FastMetaType<ClientApiSafeSendAddToAccessGroupResultArguments> META_BODY =
      new FastMetaType<ClientApiSafeSendAddToAccessGroupResultArguments>() {

        @Override
        public void serialize(
            MetaContext context,
            ClientApiSafeSendAddToAccessGroupResultArguments obj,
            DataOut out) {
          // groupId is written before uid, and deserialize reads them in that order; swapping
          // either side would mix up the two UUIDs.
          FastMeta.META_UUID.serialize(context, obj.groupId, out);
          FastMeta.META_UUID.serialize(context, obj.uid, out);
          // The flag takes one byte, 1 for true and 0 for false.
          out.writeByte(obj.ok ? 1 : 0);
        }

        @Override
        public ClientApiSafeSendAddToAccessGroupResultArguments deserialize(
            MetaContext context, DataIn in) {
          try {
            UUID groupId = FastMeta.META_UUID.deserialize(context, in);
            UUID uid = FastMeta.META_UUID.deserialize(context, in);
            // Any byte value above zero reads as true; zero, or a negative value, reads as false.
            // Example: a written 1 reads back as true.
            boolean ok = in.readByte() > 0;
            return new ClientApiSafeSendAddToAccessGroupResultArguments(groupId, uid, ok);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };

  public static final FastMetaType<ClientApiSafeSendAddToAccessGroupResultArguments> META =
      new FastMetaType<ClientApiSafeSendAddToAccessGroupResultArguments>() {

        @Override
        public void serialize(
            MetaContext context,
            ClientApiSafeSendAddToAccessGroupResultArguments obj,
            DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendAddToAccessGroupResultArguments deserialize(
            MetaContext context, DataIn in) {
          try {
            return META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
            throw se;
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
        }
      };

  protected final UUID groupId;
  protected final UUID uid;
  protected final boolean ok;
  /**
   * Accepts null for either UUID, since neither is checked here.
   */
  public ClientApiSafeSendAddToAccessGroupResultArguments(
      UUID groupId, UUID uid, boolean ok) {
    this.groupId = groupId;
    this.uid = uid;
    this.ok = ok;
  }

  public UUID getGroupId() {
    return groupId;
  }

  public UUID getUid() {
    return uid;
  }

  public boolean isOk() {
    return ok;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendAddToAccessGroupResultArguments))
      return false;
    ClientApiSafeSendAddToAccessGroupResultArguments that =
        (ClientApiSafeSendAddToAccessGroupResultArguments) o;
    // Each UUID is compared null-safely, and the boxed ok flag is compared by value, so all three
    // fields must match.
    return Objects.equals(groupId, that.groupId)
        && Objects.equals(uid, that.uid)
        && Objects.equals(ok, that.ok);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal results hash alike.
    return Objects.hash(groupId, uid, ok);
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    // Produces text like ClientApiSafeSendAddToAccessGroupResultArguments(groupId:..., uid:...,
    // ok:true).
    sb.add("ClientApiSafeSendAddToAccessGroupResultArguments(");
    sb.add("groupId:");
    sb.add(groupId);
    sb.add(", ");
    sb.add("uid:");
    sb.add(uid);
    sb.add(", ");
    sb.add("ok:");
    sb.add(ok);
    sb.add(')');
    return sb;
  }
}
