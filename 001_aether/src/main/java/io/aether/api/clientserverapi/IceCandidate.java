/*
 * Immutable wrapper around an opaque byte array, encoded as a packed length followed by the raw
 * bytes. META delegates to META_BODY and turns decode failures into
 * SecurityConnectionDropException. Equality and hashing are based on the array contents.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Arrays;
import java.util.Objects;

public class IceCandidate implements ToString {
  

  public final static FastMetaType<IceCandidate> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, IceCandidate obj, DataOut out) {
      {
        // Written by hand as a count and bytes, for example 3 then three bytes, but read back
        // through META_ARRAY_BYTE.
        SerializerPackNumber.INSTANCE.put(out, obj.data.length);
        out.write(obj.data);
      }
    }
    
    public IceCandidate deserialize(MetaContext ctx, DataIn in) {
      try {
        return new IceCandidate(FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public final static FastMetaType<IceCandidate> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, IceCandidate obj, DataOut out) {
      META_BODY.serialize(ctx, obj, out);
    }
    
    public IceCandidate deserialize(MetaContext ctx, DataIn in) {
      try {
        return META_BODY.deserialize(ctx, in);
      } catch (SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final byte[] data;
  
  public IceCandidate(byte[] data) {
    // Null is rejected here, so serialize can always read data.length.
    if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
    this.data = data;
  }
  
  public byte[] getData() {
    // Returns the internal array itself, not a copy.
    return this.data;
  }
  
  public boolean dataContains(byte el) {
    // Linear scan that returns false for an empty array.
    for (byte b : data) if (b == el) return true;
    return false;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof IceCandidate)) return false;
    var that = (IceCandidate) o;
    return Arrays.equals(this.data, that.data);
  }
  
  @Override
  public int hashCode() {
    // Objects.hash of one value is 31 plus that value's hash, so an empty array, whose
    // Arrays.hashCode is 1, hashes to 32.
    return Objects.hash(Arrays.hashCode(data));
  }
  
  @Override
  public String toString() {
    return this.toString2();
  }
  
  public AString toAString(AString sb) {
    sb.add("IceCandidate(");
    sb.add("data:"); sb.add(this.data);
    sb.add(')');
    return sb;
  }
}
