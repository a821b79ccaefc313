/*
 * Holds an array of UUIDs and converts it to and from a length-prefixed byte form. META_BODY
 * writes the element count as a packed number followed by each UUID, and reads them back in that
 * order. META is the outer entry point: it delegates to META_BODY and reports any decoding failure
 * as SecurityConnectionDropException. The array is stored as given and returned as is, so equals
 * and hashCode, which compare contents, follow any later change a caller makes to it.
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

public class AuthorizedApiResolveCloudsArguments implements ToString {

  public static final FastMetaType<AuthorizedApiResolveCloudsArguments> META_BODY =
      new FastMetaType<AuthorizedApiResolveCloudsArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiResolveCloudsArguments obj, DataOut out) {
          // Example: three UUIDs produce the packed count 3 followed by three UUID encodings. An
          // empty array produces only the count 0.
          SerializerPackNumber.INSTANCE.put(out, obj.uids.length);
          for (UUID item : obj.uids) {
            FastMeta.META_UUID.serialize(context, item, out);
          }
        }

        @Override
        public AuthorizedApiResolveCloudsArguments deserialize(MetaContext context, DataIn in) {
          try {
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            // A negative count cannot describe an array, so it is rejected here. The catch below
            // turns the resulting exception into a connection drop. A count of zero passes and
            // yields an empty array.
            if (arraySize < 0) {
              throw new IllegalArgumentException("Negative array size: " + arraySize);
            }
            // The list grows with each decoded element rather than being sized from the count, so
            // a large declared count reserves no memory before the data is actually read.
            List<UUID> uidList = new ArrayList<>();
            for (int i = 0; i < arraySize; i++) {
              uidList.add(FastMeta.META_UUID.deserialize(context, in));
            }
            UUID[] uids = uidList.toArray(new UUID[0]);
            return new AuthorizedApiResolveCloudsArguments(uids);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };
  public static final FastMetaType<AuthorizedApiResolveCloudsArguments> META =
      new FastMetaType<AuthorizedApiResolveCloudsArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiResolveCloudsArguments obj, DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiResolveCloudsArguments deserialize(MetaContext context, DataIn in) {
          try {
            return META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
            // Passed through unchanged so it keeps its "Body error: " message instead of gaining a
            // second prefix.
            throw se;
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
        }
      };

  protected final UUID[] uids;

  public AuthorizedApiResolveCloudsArguments(UUID[] uids) {
    // Null is rejected up front, so serialize and uidsContains can read uids and its length
    // without a null test.
    if (uids == null) throw new NullPointerException("Field 'uids' cannot be null.");
    this.uids = uids;
  }

  public UUID[] getUids() {
    return uids;
  }

  public boolean uidsContains(UUID el) {
    // Scans the array on every call, so each lookup costs time proportional to the
    // array length.
    return Arrays.asList(uids).contains(el);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
      if(o == null || !(o instanceof AuthorizedApiResolveCloudsArguments) ) return false;
      AuthorizedApiResolveCloudsArguments that = (AuthorizedApiResolveCloudsArguments)o;
      return Arrays.equals(this.uids, that.uids);}

  @Override
  public int hashCode() {
    return Objects.hash(Arrays.hashCode(this.uids));
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    sb.add("AuthorizedApiResolveCloudsArguments(");
    sb.add("uids:");sb.add(uids);
    sb.add(')');
    return sb;
  }
}
