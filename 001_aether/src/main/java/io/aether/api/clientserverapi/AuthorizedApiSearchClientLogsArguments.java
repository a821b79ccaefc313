/*
 * Holds a UUID, a text query and an int limit, and converts them to and from bytes in a fixed
 * order: the UUID, the query's UTF-8 byte length as a packed number, those bytes, then the limit.
 * META_BODY does the encoding and decoding, and META wraps it as the entry point. readBytes is the
 * helper that pulls the query bytes in bounded chunks. Any decoding failure reaches the caller as
 * SecurityConnectionDropException.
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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public class AuthorizedApiSearchClientLogsArguments implements ToString {

  public static final FastMetaType<AuthorizedApiSearchClientLogsArguments> META_BODY =
      new FastMetaType<AuthorizedApiSearchClientLogsArguments>() {
        // serialize requires a non-null query, because getBytes is called on it. The constructor
        // does not enforce this.
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiSearchClientLogsArguments obj, DataOut out) {
          FastMeta.META_UUID.serialize(context, obj.uid, out);
          // The query travels as UTF-8. The length written is the byte count, not the character
          // count.
          byte[] data = obj.query.getBytes(StandardCharsets.UTF_8);
          // Example: the query "héllo" has five characters but six UTF-8 bytes, since é takes two
          // bytes, so 6 is written here.
          SerializerPackNumber.INSTANCE.put(out, data.length);
          out.write(data);
          out.writeInt(obj.limit);
        }

        @Override
        public AuthorizedApiSearchClientLogsArguments deserialize(MetaContext context, DataIn in) {
          try {
            UUID uid = FastMeta.META_UUID.deserialize(context, in);
            // The decoded length goes straight to readBytes. A negative value makes its array
            // allocation throw, and the catch below turns that into a connection drop.
            int dataLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
            byte[] data = readBytes(in, dataLength);
            // Bytes that are not valid UTF-8 do not throw here. The String constructor replaces
            // them with the replacement character.
            String query = new String(data, StandardCharsets.UTF_8);
            int limit = in.readInt();
            return new AuthorizedApiSearchClientLogsArguments(uid, query, limit);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };
  public static final FastMetaType<AuthorizedApiSearchClientLogsArguments> META =
      new FastMetaType<AuthorizedApiSearchClientLogsArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiSearchClientLogsArguments obj, DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiSearchClientLogsArguments deserialize(MetaContext context, DataIn in) {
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
  protected final String query;
  protected final int limit;

  /**
   * Reads exactly length bytes through a buffer of at most 8192, so the temporary chunk stays
   * small even when the declared length is large. Example: length 20000 reads 8192 bytes, then
   * 8192, then a freshly allocated 3616-byte chunk. Length 0 returns an empty array without
   * reading.
   */
  private static byte[] readBytes(DataIn in, int length) {
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      // The final partial read needs a chunk of exactly n bytes, because in.read(chunk) is given
      // the whole array rather than an offset and a count.
      if (n != chunk.length) chunk = new byte[n];
      in.read(chunk);
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  public AuthorizedApiSearchClientLogsArguments(UUID uid, String query, int limit) {
    this.uid = uid;
    this.query = query;
    this.limit = limit;
  }

  public UUID getUid() {
    return uid;
  }

  public String getQuery() {
    return query;
  }

  public int getLimit() {
    return limit;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof AuthorizedApiSearchClientLogsArguments)) return false;
    AuthorizedApiSearchClientLogsArguments that = (AuthorizedApiSearchClientLogsArguments) o;
    // Two instances match only when uid, the exact query text (including case) and limit all
    // match.
    return Objects.equals(this.uid, that.uid)
        && Objects.equals(this.query, that.query)
        && Objects.equals(this.limit, that.limit);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.uid, this.query, this.limit);
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("AuthorizedApiSearchClientLogsArguments(");
    sb.add("uid:");
    sb.add(uid);
    sb.add(", ");
    sb.add("query:");
    sb.add(query);
    sb.add(", ");
    sb.add("limit:");
    sb.add(limit);
    sb.add(')');
    return sb;
  }
}
