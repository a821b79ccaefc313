/*
 * Carries a 32-byte key value and serializes it as exactly 32 raw bytes with no prefix. Reading
 * takes the same 32 bytes and passes them through the constructor, which rejects a null or
 * wrong-length array. META sits on top of META_BODY and reports any read failure as a
 * SecurityConnectionDropException. Equality and hashing are content-based and include the
 * superclass state.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import java.util.Arrays;
import java.util.Objects;

public class P256AesGcmSymmetric extends KeySymmetric implements ToString, FastMetaHierarchyType {
  /**
   * Fixed id reported through FastMetaHierarchyType; it differs from each sibling class here.
   */
  @Override public int getAetherTypeId() { return  11; };

  public static final FastMetaType<P256AesGcmSymmetric> META_BODY = new FastMetaType<P256AesGcmSymmetric>() {
    @Override
    public void serialize(MetaContext ctx, P256AesGcmSymmetric obj, DataOut out) {
      // Throws before writing anything, so the output holds either all 32 bytes or none of this
      // value.
      if (obj.data.length != 32) throw new IllegalArgumentException("Array length is bad for obj_452.data==" + obj.data.length + " but must be 32");
      out.write(obj.data);
    }

    @Override
    public P256AesGcmSymmetric deserialize(MetaContext ctx, DataIn in) {
      try {
        int arraySize = 32;
        byte[] data = new byte[arraySize];
        // The size is fixed here because the wire format carries no length. Failure to read 32
        // bytes ends up as a "Body error" drop exception.
        in.read(data);
        return new P256AesGcmSymmetric(data);
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<P256AesGcmSymmetric> META = new FastMetaType<P256AesGcmSymmetric>() {
    @Override
    public void serialize(MetaContext ctx, P256AesGcmSymmetric obj, DataOut out) {
      META_BODY.serialize(ctx, obj, out);
    }

    @Override
    public P256AesGcmSymmetric deserialize(MetaContext ctx, DataIn in) {
      try {
        return META_BODY.deserialize(ctx, in);
      } catch (SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final byte[] data;  // idx:0

  public P256AesGcmSymmetric(byte[] data) {
    if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
    if (data.length != 32) throw new IllegalArgumentException("Array length for field 'data' must be 32 but was " + data.length);
    // The array is kept by reference, so changes made to it by the caller show up in this key.
    this.data = data;
  }

  /**
   * Hands out the internal array, not a copy.
   */
  @Override public byte[] getData() { return data; }

  public boolean dataContains(byte el) {
    // ByteArrayList.wrap views the array without copying the bytes, and contains scans it in
    // order, returning at the first match.
    return ByteArrayList.wrap(data).contains(el);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof P256AesGcmSymmetric)) return false;
    P256AesGcmSymmetric that = (P256AesGcmSymmetric) o;
    // Requires the superclass check and equal byte contents.
    return ((super.equals(o))) &&
      ((Arrays.equals(this.data, that.data)));
  }

  @Override public int hashCode() {
    return Objects.hash(super.hashCode(),
      Arrays.hashCode(data));
  }

  @Override public String toString() { return toString2(); }

  @Override public AString toAString(AString sb) {
    sb.add("P256AesGcmSymmetric(");
    sb.add("data:").add(data);
    sb.add(')');
    return sb;
  }
}
