/*
 * Holds an id UUID and an array of group UUIDs for removing items from an access group, with
 * content-based equality, text output and a binary codec. META_BODY writes the id, then a packed
 * count, then each UUID, and reads them back in that order. META delegates to META_BODY and turns
 * every read failure into a SecurityConnectionDropException.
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

public class AuthorizedApiRemoveItemsFromAccessGroupArguments implements ToString {
  protected final UUID id;
  protected final UUID[] groups;


  public AuthorizedApiRemoveItemsFromAccessGroupArguments(UUID id, UUID[] groups) {
    // Only groups is rejected when null; id is left unchecked. The array is kept as given, so the
    // caller and this object share it.
    if (groups==null) throw new NullPointerException("Field 'groups' cannot be null.");
    this.id = id;
    this.groups = groups;
  }


  public UUID getId() {
    return id;
  }

  /**
   * This is the field's own array. Writing into it changes this object's equality and hash.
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
    if (o==null || !(o instanceof AuthorizedApiRemoveItemsFromAccessGroupArguments)) return false;
    AuthorizedApiRemoveItemsFromAccessGroupArguments that = (AuthorizedApiRemoveItemsFromAccessGroupArguments) o;
    // The comparison is order-sensitive, so the same ids in a different order make the objects
    // unequal.
    return Objects.equals(id, that.id) &&
        Arrays.equals(groups, that.groups);
  }
  @Override
  public int hashCode() {
    // Content hash of the array, matching the element-wise equals.
    return Objects.hash(id, Arrays.hashCode(groups));
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    // Writes into the given builder and returns it for chaining.
    sb.add("AuthorizedApiRemoveItemsFromAccessGroupArguments(");
    sb.add("id:"); sb.add(id);sb.add(", ");
    sb.add("groups:"); sb.add(groups);
    sb.add(')');
    return sb;
  }


  public static final FastMetaType<AuthorizedApiRemoveItemsFromAccessGroupArguments> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiRemoveItemsFromAccessGroupArguments obj, DataOut out) {
      // Serialize all fields

      FastMeta.META_UUID.serialize(context, obj.id, out);
      // The element count precedes the UUIDs, and deserialize reads it first to bound its loop.
      SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
      for (UUID group : obj.groups) {
        FastMeta.META_UUID.serialize(context, group, out);
      }
    }

    @Override
    public AuthorizedApiRemoveItemsFromAccessGroupArguments deserialize(MetaContext context, DataIn in) {
      // Deserialize all fields in order

      try {
        UUID id = FastMeta.META_UUID.deserialize(context, in);
        // The count is narrowed to int before its sign is checked.
        int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
        // A negative size is rejected through the catch below, which drops the connection.
        if (arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
        // Not presized from the count, so memory grows only with elements actually read.
        List<UUID> groupList = new ArrayList<>();
        for (int i=0;i<arraySize;i++) {
          groupList.add(FastMeta.META_UUID.deserialize(context, in));
        }
        UUID[] groups = groupList.toArray(new UUID[0]);
        return new AuthorizedApiRemoveItemsFromAccessGroupArguments(id, groups);

      } catch (Exception e) {
        // Every read or validation failure is reported the same way, with the cause's message
        // kept.
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<AuthorizedApiRemoveItemsFromAccessGroupArguments> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiRemoveItemsFromAccessGroupArguments obj, DataOut out) {
      META_BODY.serialize(context, obj, out);
    }

    @Override
    public AuthorizedApiRemoveItemsFromAccessGroupArguments deserialize(MetaContext context, DataIn in) {
      try {
        return META_BODY.deserialize(context, in);

      } catch (SecurityConnectionDropException se) {
        // Already the right type, so it is rethrown without a second wrapper.
        throw se;
      } catch (Exception e) {
        // Any other exception is converted so META only ever throws this one type.
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };
}
