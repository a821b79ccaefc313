/*
 * Holds a UUID together with an array of UUIDs and converts them to and from bytes: the single
 * UUID first, then the array's count as a packed number, then each array element. META_BODY
 * performs the encoding and decoding. META wraps it as the entry point and reports any decoding
 * failure as SecurityConnectionDropException. The array is kept and returned as given. equals and
 * hashCode compare uid by value and the array by contents.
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

public class AuthorizedApiSendAccessGroupForClientArguments implements ToString {

  public static final FastMetaType<AuthorizedApiSendAccessGroupForClientArguments> META_BODY =
      new FastMetaType<AuthorizedApiSendAccessGroupForClientArguments>() {
        @Override
        public void serialize(
            MetaContext context,
            AuthorizedApiSendAccessGroupForClientArguments obj,
            DataOut out) {
          FastMeta.META_UUID.serialize(context, obj.uid, out);
          // Example: uid u with groups {a, b} is written as u, the packed count 2, a, b. With an
          // empty array, only u and the count 0 are written.
          SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
          for (UUID item : obj.groups) {
            FastMeta.META_UUID.serialize(context, item, out);
          }
        }

        @Override
        public AuthorizedApiSendAccessGroupForClientArguments deserialize(
            MetaContext context, DataIn in) {
          try {
            // uid must be read first, because the count that follows sits right after it in the
            // stream.
            UUID uid = FastMeta.META_UUID.deserialize(context, in);
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            // Negative counts are rejected. The catch below converts this into a connection drop
            // like any other body failure.
            if (arraySize < 0) {
              throw new IllegalArgumentException("Negative array size: " + arraySize);
            }
            // The list grows per decoded element, so memory follows the data actually read rather
            // than the declared count.
            List<UUID> groupList = new ArrayList<>();
            for (int i = 0; i < arraySize; i++) {
              groupList.add(FastMeta.META_UUID.deserialize(context, in));
            }
            UUID[] groups = groupList.toArray(new UUID[0]);
            return new AuthorizedApiSendAccessGroupForClientArguments(uid, groups);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };
  public static final FastMetaType<AuthorizedApiSendAccessGroupForClientArguments> META =
      new FastMetaType<AuthorizedApiSendAccessGroupForClientArguments>() {
        @Override
        public void serialize(
            MetaContext context,
            AuthorizedApiSendAccessGroupForClientArguments obj,
            DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiSendAccessGroupForClientArguments deserialize(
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

  protected final UUID uid;
  protected final UUID[] groups;

  public AuthorizedApiSendAccessGroupForClientArguments(UUID uid, UUID[] groups) {
    // Only groups is checked here, so uid may be null.
    if (groups == null) throw new NullPointerException("Field 'groups' cannot be null.");
    this.uid = uid;
    this.groups = groups;
  }

  public UUID getUid() {
    return uid;
  }

  public UUID[] getGroups() {
    // Returns the stored array itself, so writing into it changes equals, hashCode and the next
    // serialized form.
    return groups;
  }

  public boolean groupsContains(UUID el) {
    // Scans groups on every call, so each lookup is proportional to the array
    // length.
    return Arrays.asList(groups).contains(el);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof AuthorizedApiSendAccessGroupForClientArguments)) return false;
    AuthorizedApiSendAccessGroupForClientArguments that =
        (AuthorizedApiSendAccessGroupForClientArguments) o;
    // Arrays.equals compares elements one by one in order, so the same groups in a different order
    // make the instances unequal.
    return Objects.equals(this.uid, that.uid) && Arrays.equals(this.groups, that.groups);
  }

  @Override
  public int hashCode() {
    // Combines uid with the array's content hash, so instances that are equal under equals get the
    // same hash.
    return Objects.hash(this.uid, Arrays.hashCode(this.groups));
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("AuthorizedApiSendAccessGroupForClientArguments(");
    sb.add("uid:");
    sb.add(uid);
    sb.add(", ");
    sb.add("groups:");
    sb.add(groups);
    sb.add(')');
    return sb;
  }
}
