/*
 * Holds the two fields of the fromServer command, a short backId and a byte array, and converts
 * them to and from bytes. META_BODY writes the short, a packed length and the raw bytes, and reads
 * them back with a bound check on the length. META only delegates to META_BODY while normalising
 * errors. equals, hashCode and toAString use the array's contents rather than its identity.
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

public class PeerAuthorizedApiFromServerArguments implements ToString {
  public static final FastMetaType<PeerAuthorizedApiFromServerArguments> META_BODY = new FastMetaType<PeerAuthorizedApiFromServerArguments>() {
    @Override
    public void serialize(MetaContext context, PeerAuthorizedApiFromServerArguments obj, DataOut out) {
      out.writeShort(obj.backId);
      SerializerPackNumber.INSTANCE.put(out, obj.data.length);
      out.write(obj.data);
    }

    @Override
    public PeerAuthorizedApiFromServerArguments deserialize(MetaContext context, DataIn in) {
      try {
        short backId = in.readShort();
        // A negative length, or one above the bytes still readable, is rejected. The catch below
        // rethrows that as a Body error carrying the original text, for example "Body error:
        // Invalid array size: 500".
        int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
        if (arraySize < 0 || arraySize > in.getSizeForRead()) {
          throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
        }
        byte[] data = new byte[arraySize];
        in.read(data);
        return new PeerAuthorizedApiFromServerArguments(backId, data);
      } catch (Exception e) {
        // Any exception raised while reading becomes a SecurityConnectionDropException whose
        // message is prefixed with "Body error".
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<PeerAuthorizedApiFromServerArguments> META = new FastMetaType<PeerAuthorizedApiFromServerArguments>() {
    @Override
    public void serialize(MetaContext context, PeerAuthorizedApiFromServerArguments obj, DataOut out) {
      META_BODY.serialize(context, obj, out);
    }

    @Override
    public PeerAuthorizedApiFromServerArguments deserialize(MetaContext context, DataIn in) {
      try {
        return META_BODY.deserialize(context, in);
      } catch (SecurityConnectionDropException se) {
        // Exceptions that are already drop exceptions pass through unchanged, so a Body error
        // message is not wrapped a second time.
        throw se;
      } catch (Exception e) {
        // Any other exception becomes a drop exception with a "Hierarchy error" prefix.
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final short backId;

  protected final byte[] data;

  public PeerAuthorizedApiFromServerArguments(short backId, byte[] data) {
    // Null is refused because serialize, equals and dataContains all dereference the array.
    if (data == null) {
      throw new NullPointerException("Field 'data' cannot be null.");
    }
    this.backId = backId;
    // Keeps the caller's array itself, so later changes to that array show up in this object and
    // in its hash.
    this.data = data;
  }

  public short getBackId() {
    return backId;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * Linear scan that stops at the first match; an empty array gives false.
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
    if (o == null || !(o instanceof PeerAuthorizedApiFromServerArguments)) {
      return false;
    }
    PeerAuthorizedApiFromServerArguments that = (PeerAuthorizedApiFromServerArguments) o;
    // Compares array contents, so two instances with equal backId and equal bytes are equal even
    // when their arrays are distinct objects.
    return Objects.equals(backId, that.backId) && Arrays.equals(data, that.data);
  }

  @Override
  public int hashCode() {
    return Objects.hash(backId, Arrays.hashCode(data));
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("PeerAuthorizedApiFromServerArguments(");
    sb.add("backId:").add(backId);
    sb.add(", ");
    sb.add("data:").add(data);
    sb.add(')');
    return sb;
  }
}
