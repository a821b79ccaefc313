/*
 * Carries one client UUID and an array of group UUIDs, and encodes them for the wire. META_BODY
 * writes uid, then a packed count, then each group id through FastMeta.META_UUID, and it reads
 * them in exactly that order. META wraps META_BODY so that every read failure surfaces as
 * SecurityConnectionDropException. The constructor checks only groupIds for null and accepts a
 * null uid. Equality and hashing compare uid and the ids array by content.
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
import java.util.Objects;
import java.util.UUID;

public class ClientApiSafeSendAccessGroupsOfClientArguments implements ToString {

  public static final FastMetaType<ClientApiSafeSendAccessGroupsOfClientArguments> META_BODY =
      new FastMetaType<ClientApiSafeSendAccessGroupsOfClientArguments>() {

        @Override
        public void serialize(
            MetaContext context,
            ClientApiSafeSendAccessGroupsOfClientArguments obj,
            DataOut out) {
          // Field order on the wire is fixed: uid first, then count, then ids. deserialize must
          // read them in the same sequence or every later field shifts.
          FastMeta.META_UUID.serialize(context, obj.uid, out);
          // The element count precedes the ids; with no ids only uid and the count 0 are written.
          SerializerPackNumber.INSTANCE.put(out, obj.groupIds.length);
          for (var element : obj.groupIds) {
            FastMeta.META_UUID.serialize(context, element, out);
          }
        }

        @Override
        public ClientApiSafeSendAccessGroupsOfClientArguments deserialize(
            MetaContext context, DataIn in) {
          try {
            UUID uid = FastMeta.META_UUID.deserialize(context, in);
            // A negative count is refused at once. A count of 3 makes the loop read three UUIDs
            // right after uid.
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            if (arraySize < 0) {
              throw new IllegalArgumentException("Negative array size: " + arraySize);
            }
            // The list is filled one decoded id at a time and then copied into a UUID array for
            // the constructor.
            var groupIdsList = new ArrayList<UUID>();
            for (int i = 0; i < arraySize; i++) {
              groupIdsList.add(FastMeta.META_UUID.deserialize(context, in));
            }
            var groupIds = groupIdsList.toArray(new UUID[0]);
            return new ClientApiSafeSendAccessGroupsOfClientArguments(uid, groupIds);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };

  public static final FastMetaType<ClientApiSafeSendAccessGroupsOfClientArguments> META =
      new FastMetaType<ClientApiSafeSendAccessGroupsOfClientArguments>() {

        @Override
        public void serialize(
            MetaContext context,
            ClientApiSafeSendAccessGroupsOfClientArguments obj,
            DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendAccessGroupsOfClientArguments deserialize(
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

  /**
   * Not checked for null by the constructor, so it may hold null.
   */
  protected final UUID uid;
  /**
   * Non-null by the constructor's check. The caller's array is kept by reference, so edits to it
   * after construction change this object's equality and encoding.
   */
  protected final UUID[] groupIds;
  public ClientApiSafeSendAccessGroupsOfClientArguments(UUID uid, UUID[] groupIds) {
    if (groupIds == null) {
      throw new NullPointerException("Field 'groupIds' cannot be null.");
    }
    this.uid = uid;
    this.groupIds = groupIds;
  }

  public UUID getUid() {
    return uid;
  }

  public UUID[] getGroupIds() {
    return groupIds;
  }

  /**
   * Each call scans the ids in order, so a lookup costs time linear in the number of ids.
   */
  public boolean groupIdsContains(UUID el) { return Arrays.asList(groupIds).contains(el);}

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendAccessGroupsOfClientArguments)) return false;
    ClientApiSafeSendAccessGroupsOfClientArguments that =
        (ClientApiSafeSendAccessGroupsOfClientArguments) o;
    // Objects.equals tolerates a null uid, and Arrays.equals compares ids in order, so the same
    // ids in a different order make the objects unequal.
    return Objects.equals(uid, that.uid) && Arrays.equals(groupIds, that.groupIds);
  }

  @Override
  public int hashCode() {
    // Combines uid with the content hash of the ids so that equal objects hash alike.
    return Objects.hash(uid, Arrays.hashCode(groupIds));
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    // Builds text such as ClientApiSafeSendAccessGroupsOfClientArguments(uid:..., groupIds:...),
    // with fields in declaration order.
    sb.add("ClientApiSafeSendAccessGroupsOfClientArguments(");
    sb.add("uid:");
    sb.add(uid);
    sb.add(", ");
    sb.add("groupIds:");
    sb.add(groupIds);
    sb.add(')');
    return sb;
  }
}
