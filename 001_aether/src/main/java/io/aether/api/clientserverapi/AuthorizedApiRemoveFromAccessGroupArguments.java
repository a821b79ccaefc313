/*
 * Holds a group UUID and a client UUID for removing that client from one access group, with value
 * equality, text output and a two-field binary codec. META_BODY writes groupId and then uid, and
 * reads them back in the same order. META wraps it so that every read failure arrives as a
 * SecurityConnectionDropException.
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

public class AuthorizedApiRemoveFromAccessGroupArguments implements ToString {
  protected final UUID groupId;
  protected final UUID uid;


  /**
   * Neither field is checked, so either may be null.
   */
  public AuthorizedApiRemoveFromAccessGroupArguments(UUID groupId, UUID uid) {
    this.groupId = groupId;
    this.uid = uid;
  }


  public UUID getGroupId() {
    return groupId;
  }

  public UUID getUid() {
    return uid;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o==null || !(o instanceof AuthorizedApiRemoveFromAccessGroupArguments)) return false;
    AuthorizedApiRemoveFromAccessGroupArguments that = (AuthorizedApiRemoveFromAccessGroupArguments) o;
    // Two instances are equal when both UUIDs match. Objects.equals treats two nulls as equal.
    return Objects.equals(groupId, that.groupId) &&
        Objects.equals(uid, that.uid);
  }
  @Override
  public int hashCode() {
    return Objects.hash(groupId, uid);
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    sb.add("AuthorizedApiRemoveFromAccessGroupArguments(");
    sb.add("groupId:"); sb.add(groupId);sb.add(", ");
    sb.add("uid:"); sb.add(uid);
    sb.add(')');
    return sb;
  }


  public static final FastMetaType<AuthorizedApiRemoveFromAccessGroupArguments> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiRemoveFromAccessGroupArguments obj, DataOut out) {
      // Serialize all fields

      FastMeta.META_UUID.serialize(context, obj.groupId, out);
      // Both fields share one type, so the writer and reader must keep groupId first. Swapping the
      // order on only one side would silently exchange the two ids rather than fail.
      FastMeta.META_UUID.serialize(context, obj.uid, out);
    }

    @Override
    public AuthorizedApiRemoveFromAccessGroupArguments deserialize(MetaContext context, DataIn in) {
      // Deserialize all fields in order

      try {
        // Read in the order written: groupId, then uid.
        UUID groupId = FastMeta.META_UUID.deserialize(context, in);
        UUID uid = FastMeta.META_UUID.deserialize(context, in);
        return new AuthorizedApiRemoveFromAccessGroupArguments(groupId, uid);

      } catch (Exception e) {
        // A failure in either read becomes a connection-drop exception with the cause's message.
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<AuthorizedApiRemoveFromAccessGroupArguments> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiRemoveFromAccessGroupArguments obj, DataOut out) {
      META_BODY.serialize(context, obj, out);
    }

    @Override
    public AuthorizedApiRemoveFromAccessGroupArguments deserialize(MetaContext context, DataIn in) {
      try {
        return META_BODY.deserialize(context, in);

      } catch (SecurityConnectionDropException se) {
        // Passed through as is so the "Body error" message is not wrapped twice.
        throw se;
      } catch (Exception e) {
        // Other exceptions become "Hierarchy error", leaving callers one exception type to handle.
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };
}
