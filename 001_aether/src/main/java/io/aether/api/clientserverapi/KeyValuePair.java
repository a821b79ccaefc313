/*
 * Holds a string key and string value and converts them to and from a binary wire form through the
 * two static FastMetaType instances. META hands both directions to META_BODY. META_BODY writes the
 * key and then the value, and reads them back in that same order. It uses readBytes to pull each
 * byte run in bounded chunks. Every read failure reaches the caller as
 * SecurityConnectionDropException. Equality and hashing use both fields, and null fields are
 * allowed in the object.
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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A pair of String values: a key and its value.
 */
public class KeyValuePair implements ToString {
	
	/** Fast meta type definition of the body */
	public static final FastMetaType<KeyValuePair> META_BODY = new FastMetaType<KeyValuePair>() {

		@Override
		public void serialize(MetaContext context, KeyValuePair obj, DataOut out) {
			// Each string goes out as a packed byte count followed by its bytes in UTF-8. The
			// count is in bytes, not chars. Key and value must be non-null
			// here.
			byte[] keyBytes = obj.key.getBytes(StandardCharsets.UTF_8);
			SerializerPackNumber.INSTANCE.put(out, keyBytes.length);
			out.write(keyBytes);
			
			// The value goes after the key, and deserialize reads the same order, so swapping the
			// two blocks would break the wire format.
			byte[] valueBytes = obj.value.getBytes(StandardCharsets.UTF_8);
			SerializerPackNumber.INSTANCE.put(out, valueBytes.length);
			out.write(valueBytes);
		}

		@Override
		public KeyValuePair deserialize(MetaContext context, DataIn in) {
			try {
				// Decodes as UTF-8, the charset serialize uses.
				int keyLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
				// readBytes consumes exactly keyLength bytes, so the value's count that follows is
				// read from the correct position.
				byte[] keyBytes = readBytes(in, keyLength);
				String key = new String(keyBytes, StandardCharsets.UTF_8);
				
				int valueLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
				byte[] valueBytes = readBytes(in, valueLength);
				String value = new String(valueBytes, StandardCharsets.UTF_8);
			
				return new KeyValuePair(key, value);
			} catch (Exception e) {
				// Any failure in the body becomes this exception, including readBytes's
				// negative-length check. For example, a length of -1 yields "Body error: Negative
				// length: -1".
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}

	};
	
	/** Fast meta type definition of this message */
	public static final FastMetaType<KeyValuePair> META = new FastMetaType<KeyValuePair>() {

		@Override
		public void serialize(MetaContext context, KeyValuePair obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public KeyValuePair deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}

	};
	
	protected final String key;
	protected final String value;
	
	/**
	 * Reads length bytes in pieces of at most 8192, so the buffer starts no larger than that and
	 * grows only as bytes are copied in. For length 20000 the loop runs 8192, 8192 and then 3616.
	 * A length of 0 skips the loop and returns an empty array.
	 */
	private static byte[] readBytes(DataIn in, int length) throws Exception {
		if (length < 0) throw new IllegalArgumentException("Negative length: " + length);
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			// Only the final, shorter piece gets a new array, so the array passed to read always
			// has exactly n elements.
			if (n != chunk.length) chunk = new byte[n];
			in.read(chunk);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	
	/**
	 * Neither argument is checked for null. Such a pair can still be compared, hashed and printed,
	 * but serialize would fail on it.
	 */
	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof KeyValuePair)) return false;
		KeyValuePair that = (KeyValuePair) o;
		// Objects.equals treats two null keys or two null values as equal.
		return Objects.equals(key, that.key) && Objects.equals(value, that.value);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
	
	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("KeyValuePair(");
		sb.add("key:");
		sb.add(key);
		sb.add(", ");
		sb.add("value:");
		sb.add(value);
		sb.add(')');
		return sb;
	}
}
