/*
 * Holds an array of AccessGroup values and converts it to and from a byte stream through two
 * FastMetaType codecs. META_BODY writes a packed element count and then each group through
 * AccessGroup.META, and reads them back in that same order. META delegates to META_BODY and turns
 * any failure into a SecurityConnectionDropException. Equality, hashing and the text form follow
 * the array contents, not its identity.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.AccessGroup;
import io.aether.net.fastMeta.DeserializerPackNumber;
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

public class ClientApiSafeSendAccessGroupsArguments implements ToString {

  public static final FastMetaType<ClientApiSafeSendAccessGroupsArguments> META_BODY =
      new FastMetaType<ClientApiSafeSendAccessGroupsArguments>() {

        @Override
        public void serialize(
            MetaContext context, ClientApiSafeSendAccessGroupsArguments obj, DataOut out) {
          // The count goes first so the reader knows how many groups follow; an empty array writes
          // only the count 0 and no elements.
          SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
          for (var element : obj.groups) {
            AccessGroup.META.serialize(context, element, out);
          }
        }

        @Override
        public ClientApiSafeSendAccessGroupsArguments deserialize(MetaContext context, DataIn in) {
          try {
            // The packed number is taken as an int, and a negative count is rejected before any
            // group is read. Example: a count of 2 makes the loop below call
            // AccessGroup.META.deserialize exactly twice.
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            if (arraySize < 0) {
              throw new IllegalArgumentException("Negative array size: " + arraySize);
            }
            // The list grows as each group is decoded, so the final array holds exactly the groups
            // that were read.
            var groupsList = new ArrayList<AccessGroup>();
            for (int i = 0; i < arraySize; i++) {
              groupsList.add(AccessGroup.META.deserialize(context, in));
            }
            var groups = groupsList.toArray(new AccessGroup[0]);
            return new ClientApiSafeSendAccessGroupsArguments(groups);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };

  public static final FastMetaType<ClientApiSafeSendAccessGroupsArguments> META =
      new FastMetaType<ClientApiSafeSendAccessGroupsArguments>() {

        @Override
        public void serialize(
            MetaContext context, ClientApiSafeSendAccessGroupsArguments obj, DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendAccessGroupsArguments deserialize(MetaContext context, DataIn in) {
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
   * Never null once constructed. The reference is stored as given, so later changes to the
   * caller's array show through getGroups, equals and the wire form.
   */
  protected final AccessGroup[] groups;
  public ClientApiSafeSendAccessGroupsArguments(AccessGroup[] groups) {
    if (groups == null) {
      throw new NullPointerException("Field 'groups' cannot be null.");
    }
    this.groups = groups;
  }

  public AccessGroup[] getGroups() {
    return groups;
  }

  /**
   * Each lookup scans the array, so it costs time linear in the array length.
   */
  public boolean groupsContains(AccessGroup el) { return Arrays.asList(groups).contains(el);}

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendAccessGroupsArguments)) return false;
    ClientApiSafeSendAccessGroupsArguments that = (ClientApiSafeSendAccessGroupsArguments) o;
    // Arrays.equals compares element by element, so two instances are equal only when they hold
    // equal groups in the same order.
    return Arrays.equals(groups, that.groups);
  }

  @Override
  public int hashCode() {
    // Hashing the content hash keeps hashCode consistent with the content-based equals above.
    return Objects.hash(Arrays.hashCode(groups));
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    // Produces text shaped like ClientApiSafeSendAccessGroupsArguments(groups:...), with the array
    // rendered by AString.add.
    sb.add("ClientApiSafeSendAccessGroupsArguments(");
    sb.add("groups:");
    sb.add(groups);
    sb.add(')');
    return sb;
  }
}
