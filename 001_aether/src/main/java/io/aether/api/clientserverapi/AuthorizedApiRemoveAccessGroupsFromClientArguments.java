/*
 * Holds the arguments for removing a set of access groups from one client: one client UUID and an
 * array of group UUIDs, with value equality, text output and a binary codec. META_BODY writes the
 * uid, then a packed element count, then each group UUID, and reads them back in that same order.
 * META is the outer codec. It forwards to META_BODY and makes sure every read failure reaches the
 * caller as a SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class AuthorizedApiRemoveAccessGroupsFromClientArguments implements ToString {
  protected final UUID uid;
  protected final UUID[] groups;


  public AuthorizedApiRemoveAccessGroupsFromClientArguments(UUID uid, UUID[] groups) {
    // Only groups is checked; uid may be null. The array is stored by reference, so later writes
    // by the caller change this object, its equals and its hashCode.
    if (groups==null) throw new NullPointerException("Field 'groups' cannot be null.");
    this.uid = uid;
    this.groups = groups;
  }


  public UUID getUid() {
    return uid;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public UUID[] getGroups() {
    return groups;
  }

  /**
   * Scans the whole array on every call, so each lookup is linear in the array length.
   */
  public boolean groupsContains(UUID el) {
    return Arrays.asList(groups).contains(el);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof also accepts subclasses and is already false for null.
    if (o==null || !(o instanceof AuthorizedApiRemoveAccessGroupsFromClientArguments)) return false;
    AuthorizedApiRemoveAccessGroupsFromClientArguments that = (AuthorizedApiRemoveAccessGroupsFromClientArguments) o;
    // Arrays.equals compares elements in order, so groups {a, b} and {b, a} are not equal.
    return Objects.equals(uid, that.uid) &&
        Arrays.equals(groups, that.groups);
  }
  @Override
  public int hashCode() {
    // Hashes the array by content, which keeps the hash consistent with the element-wise equals.
    return Objects.hash(uid, Arrays.hashCode(groups));
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    // Appends to the caller's builder and returns that same builder so calls can chain.
    sb.add("AuthorizedApiRemoveAccessGroupsFromClientArguments(");
    sb.add("uid:"); sb.add(uid);sb.add(", ");
    sb.add("groups:"); sb.add(groups);
    sb.add(')');
    return sb;
  }


  public static final FastMetaType<AuthorizedApiRemoveAccessGroupsFromClientArguments> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiRemoveAccessGroupsFromClientArguments obj, DataOut out) {
      // Serialize all fields

      FastMeta.META_UUID.serialize(context, obj.uid, out);
      // The count comes before the elements so the reader knows how many UUIDs follow. The
      // constructor check means groups is never null here.
      SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
      for (UUID group : obj.groups) {
        FastMeta.META_UUID.serialize(context, group, out);
      }
    }

    @Override
    public AuthorizedApiRemoveAccessGroupsFromClientArguments deserialize(MetaContext context, DataIn in) {
      // Deserialize all fields in order

      try {
        UUID uid = FastMeta.META_UUID.deserialize(context, in);
        // The decoded count is narrowed to int before the sign check.
        int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
        // A negative count cannot describe an array. Throwing here lands in the catch below and
        // drops the connection.
        if (arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
        // The list grows as elements are read rather than being presized from the count. A large
        // declared count therefore allocates nothing by itself, and a short stream fails at the
        // first UUID it is missing.
        List<UUID> groupList = new ArrayList<>();
        for (int i=0;i<arraySize;i++) {
          groupList.add(FastMeta.META_UUID.deserialize(context, in));
        }
        UUID[] groups = groupList.toArray(new UUID[0]);
        return new AuthorizedApiRemoveAccessGroupsFromClientArguments(uid, groups);

      } catch (Exception e) {
        // Any failure while reading, including the negative-count check, becomes one
        // connection-drop exception that carries the cause's message.
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<AuthorizedApiRemoveAccessGroupsFromClientArguments> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiRemoveAccessGroupsFromClientArguments obj, DataOut out) {
      META_BODY.serialize(context, obj, out);
    }

    @Override
    public AuthorizedApiRemoveAccessGroupsFromClientArguments deserialize(MetaContext context, DataIn in) {
      try {
        return META_BODY.deserialize(context, in);

      } catch (SecurityConnectionDropException se) {
        // Rethrown unchanged so a body failure keeps its "Body error" message instead of being
        // wrapped again.
        throw se;
      } catch (Exception e) {
        // Anything else that escapes META_BODY is still converted, so callers of META see only
        // this one exception type.
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };
}
