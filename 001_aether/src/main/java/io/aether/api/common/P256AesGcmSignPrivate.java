/*
 * Holds a fixed 32-byte key value and converts it to and from a raw byte stream. META_BODY writes
 * or reads exactly those 32 bytes, with no length prefix or tag in front of them. META wraps
 * META_BODY so that a failed read reaches the caller as a SecurityConnectionDropException. Because
 * the constructor enforces the length, every instance read back from a stream carries exactly 32
 * bytes, and equality and hashing go by array contents together with the superclass state.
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

import java.util.Arrays;
import java.util.Objects;

public class P256AesGcmSignPrivate extends KeySignPrivate implements ToString, FastMetaHierarchyType {
  /**
   * Fixed id reported through FastMetaHierarchyType; each class in this set returns a different
   * value.
   */
  @Override public int getAetherTypeId() { return  14; };

  public static final FastMetaType<P256AesGcmSignPrivate> META_BODY = new FastMetaType<P256AesGcmSignPrivate>() {
    @Override
    public void serialize(MetaContext ctx, P256AesGcmSignPrivate obj, DataOut out) {
      // The check runs before anything is written, so a wrong-sized array throws without putting
      // any byte on the output. Since no length travels with the data, a reader always consumes
      // exactly 32 bytes.
      if (obj.data.length != 32) throw new IllegalArgumentException("Array length is bad for obj_482.data==" + obj.data.length + " but must be 32");
      out.write(obj.data);
    }

    @Override
    public P256AesGcmSignPrivate deserialize(MetaContext ctx, DataIn in) {
      try {
        int arraySize = 32;
        byte[] data = new byte[arraySize];
        // Reads exactly 32 bytes. A short stream, or a rejection by the constructor, is caught
        // below and surfaces as a "Body error" drop exception.
        in.read(data);
        return new P256AesGcmSignPrivate(data);
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<P256AesGcmSignPrivate> META = new FastMetaType<P256AesGcmSignPrivate>() {
    @Override
    public void serialize(MetaContext ctx, P256AesGcmSignPrivate obj, DataOut out) {
      META_BODY.serialize(ctx, obj, out);
    }

    @Override
    public P256AesGcmSignPrivate deserialize(MetaContext ctx, DataIn in) {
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

  public P256AesGcmSignPrivate(byte[] data) {
    if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
    if (data.length != 32) throw new IllegalArgumentException("Array length for field 'data' must be 32 but was " + data.length);
    // Stores the caller's array without copying it, so later writes to that array change this key,
    // its hash code and what gets serialized.
    this.data = data;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  @Override public byte[] getData() { return data; }

  /**
   * Returns true at the first byte equal to el, and false only after no byte matched.
   */
  public boolean dataContains(byte el) {
    // Scans all 32 bytes on every call.
    for (byte b : data) if (b == el) return true;
    return false;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof P256AesGcmSignPrivate)) return false;
    P256AesGcmSignPrivate that = (P256AesGcmSignPrivate) o;
    // Both the superclass check and byte-by-byte content equality must hold, so two instances
    // holding distinct arrays with the same 32 bytes are equal.
    return ((super.equals(o))) &&
      ((Arrays.equals(this.data, that.data)));
  }

  @Override public int hashCode() {
    return Objects.hash(super.hashCode(),
      Arrays.hashCode(data));
  }

  @Override public String toString() { return toString2(); }

  @Override public AString toAString(AString sb) {
    sb.add("P256AesGcmSignPrivate(");
    sb.add("data:").add(data);
    sb.add(')');
    return sb;
  }
}
