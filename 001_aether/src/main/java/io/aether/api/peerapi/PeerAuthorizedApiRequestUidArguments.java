/*
 * Represents the empty arguments of the requestUid command. Both codecs write nothing and read
 * nothing, so deserializing consumes no bytes from the input. Every instance is equal to every
 * other instance.
 */
package io.aether.api.peerapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class PeerAuthorizedApiRequestUidArguments implements ToString {
  public static final FastMetaType<PeerAuthorizedApiRequestUidArguments> META_BODY = new FastMetaType<PeerAuthorizedApiRequestUidArguments>() {
    @Override
    public void serialize(MetaContext context, PeerAuthorizedApiRequestUidArguments obj, DataOut out) {
    }

    // Returns a new instance without touching the input; the try block gives failures the same
    // Body error form used by the other argument types.
    @Override
    public PeerAuthorizedApiRequestUidArguments deserialize(MetaContext context, DataIn in) {
      try {
        return new PeerAuthorizedApiRequestUidArguments();
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<PeerAuthorizedApiRequestUidArguments> META = new FastMetaType<PeerAuthorizedApiRequestUidArguments>() {
    @Override
    public void serialize(MetaContext context, PeerAuthorizedApiRequestUidArguments obj, DataOut out) {
      META_BODY.serialize(context, obj, out);
    }

    @Override
    public PeerAuthorizedApiRequestUidArguments deserialize(MetaContext context, DataIn in) {
      try {
        return META_BODY.deserialize(context, in);
      } catch (SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        // Wraps anything that is not already a drop exception with a "Hierarchy error" prefix.
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !(o instanceof PeerAuthorizedApiRequestUidArguments)) {
      return false;
    }
    PeerAuthorizedApiRequestUidArguments that = (PeerAuthorizedApiRequestUidArguments) o;
    // With no fields to compare, any two instances are equal, which agrees with hashCode returning
    // a constant.
    return true;
  }

  @Override
  public int hashCode() {
    // A constant hash keeps equal objects hashing alike; as a result, all instances fall into the
    // same hash bucket.
    return 0;
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    // Renders as the class name followed by empty parentheses.
    sb.add("PeerAuthorizedApiRequestUidArguments(");
    sb.add(')');
    return sb;
  }
}
