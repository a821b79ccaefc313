/*
 * Holds an array of short values and converts it to and from a length-prefixed byte form.
 * META_BODY writes the count as a packed number and then each value with writeShort, and reads
 * them back in the same order. META wraps META_BODY as the entry point: it passes a
 * SecurityConnectionDropException through and converts other failures into one. The array is kept
 * as given, and equality and hashing compare its contents.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.Arrays;
import java.util.Objects;

public class AuthorizedApiResolverServersArguments implements ToString {

  public static final FastMetaType<AuthorizedApiResolverServersArguments> META_BODY =
      new FastMetaType<AuthorizedApiResolverServersArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiResolverServersArguments obj, DataOut out) {
          // Example: sid {1, 2, 3} is written as the packed count 3 followed by the shorts 1, 2
          // and 3 in order.
          SerializerPackNumber.INSTANCE.put(out, obj.sid.length);
          for (short item : obj.sid) {
            out.writeShort(item);
          }
        }

        @Override
        public AuthorizedApiResolverServersArguments deserialize(MetaContext context, DataIn in) {
          try {
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            // Negative counts are rejected before the loop. Zero is valid and yields an empty
            // array.
            if (arraySize < 0) {
              throw new IllegalArgumentException("Negative array size: " + arraySize);
            }
            // A fastutil primitive list keeps the values unboxed while they accumulate. It grows
            // per element, so the declared count alone reserves no memory.
            ShortArrayList sidList = new ShortArrayList();
            for (int i = 0; i < arraySize; i++) {
              sidList.add(in.readShort());
            }
            short[] sid = sidList.toShortArray();
            return new AuthorizedApiResolverServersArguments(sid);
          } catch (Exception e) {
            // Every exception from decoding, including the negative-count one above, reaches the
            // caller as SecurityConnectionDropException prefixed with "Body error: ".
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };
  public static final FastMetaType<AuthorizedApiResolverServersArguments> META =
      new FastMetaType<AuthorizedApiResolverServersArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiResolverServersArguments obj, DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiResolverServersArguments deserialize(MetaContext context, DataIn in) {
          try {
            return META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
            throw se;
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
        }
      };

  protected final short[] sid;

  public AuthorizedApiResolverServersArguments(short[] sid) {
    // Null is refused so that serialize and sidContains can read sid.length and its elements
    // directly.
    if (sid == null) throw new NullPointerException("Field 'sid' cannot be null.");
    this.sid = sid;
  }

  /**
   * Returns the stored array itself. Writing into it changes what equals, hashCode and serialize
   * see.
   */
  public short[] getSid() {
    return sid;
  }

  public boolean sidContains(short el) {
    // Scans the array on each call, so the cost is proportional to the number of
    // sids.
    return ShortArrayList.wrap(sid).contains(el);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
      if(o == null || !(o instanceof AuthorizedApiResolverServersArguments) ) return false;
      AuthorizedApiResolverServersArguments that = (AuthorizedApiResolverServersArguments)o;
      return Arrays.equals(this.sid, that.sid);}

  @Override
  public int hashCode() {
    return Objects.hash(Arrays.hashCode(this.sid));
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    sb.add("AuthorizedApiResolverServersArguments(");
    sb.add("sid:");sb.add(sid);
    sb.add(')');
    return sb;
  }
}
