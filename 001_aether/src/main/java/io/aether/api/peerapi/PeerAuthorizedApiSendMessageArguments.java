/*
 * Holds the single byte-array argument of the sendMessage command and converts it to and from
 * bytes as a packed length followed by the raw bytes. META_BODY does the encoding and checks the
 * length bound when reading. META delegates to META_BODY, passing drop exceptions through
 * unchanged and wrapping any others. Equality and hashing follow the array's contents.
 */
package io.aether.api.peerapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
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

public class PeerAuthorizedApiSendMessageArguments implements ToString {
  public static final FastMetaType<PeerAuthorizedApiSendMessageArguments> META_BODY = new FastMetaType<PeerAuthorizedApiSendMessageArguments>() {
    @Override
    public void serialize(MetaContext context, PeerAuthorizedApiSendMessageArguments obj, DataOut out) {
      SerializerPackNumber.INSTANCE.put(out, obj.data.length);
      out.write(obj.data);
    }

    @Override
    public PeerAuthorizedApiSendMessageArguments deserialize(MetaContext context, DataIn in) {
      try {
        // The length prefix is variable-width, as written by SerializerPackNumber in serialize
        // above.
        int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
        // A length of 0 is allowed and yields an empty array. A negative length, or one above the
        // readable bytes, drops the connection and is reported as a Body error by the catch below.
        if (arraySize < 0 || arraySize > in.getSizeForRead()) {
          throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
        }
        byte[] data = new byte[arraySize];
        in.read(data);
        return new PeerAuthorizedApiSendMessageArguments(data);
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<PeerAuthorizedApiSendMessageArguments> META = new FastMetaType<PeerAuthorizedApiSendMessageArguments>() {
    @Override
    public void serialize(MetaContext context, PeerAuthorizedApiSendMessageArguments obj, DataOut out) {
      META_BODY.serialize(context, obj, out);
    }

    @Override
    public PeerAuthorizedApiSendMessageArguments deserialize(MetaContext context, DataIn in) {
      try {
        return META_BODY.deserialize(context, in);
      } catch (SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final byte[] data;

  public PeerAuthorizedApiSendMessageArguments(byte[] data) {
    // Null is refused here because serialize reads data.length and would otherwise fail only at
    // send time.
    if (data == null) {
      throw new NullPointerException("Field 'data' cannot be null.");
    }
    // The array is kept by reference, and getData returns that same array.
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * Stops at the first match and returns false for an empty array.
   */
  public boolean dataContains(byte el) {
    for (byte b : data) {
      if (b == el) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !(o instanceof PeerAuthorizedApiSendMessageArguments)) {
      return false;
    }
    PeerAuthorizedApiSendMessageArguments that = (PeerAuthorizedApiSendMessageArguments) o;
    // Compares contents, so two instances built from distinct arrays holding the same bytes are
    // equal.
    return Arrays.equals(data, that.data);
  }

  @Override
  public int hashCode() {
    // Hashes the array's content hash, so instances that are equal also hash alike.
    return Objects.hash(Arrays.hashCode(data));
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("PeerAuthorizedApiSendMessageArguments(");
    sb.add("data:").add(data);
    sb.add(')');
    return sb;
  }
}
