/*
 * Pairs a UUID with a display name and gives the pair a binary form. META_BODY writes the UUID
 * through FastMeta.META_UUID, then the name as a packed-number byte length and UTF-8 bytes.
 * Reading follows the same order. META wraps META_BODY so callers only ever see
 * SecurityConnectionDropException on a bad input. Equality and hashing cover both fields.
 */
package io.aether.api.chatdsl;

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

public class UserDescriptor implements ToString{
	public static final FastMetaType<UserDescriptor> META_BODY = new FastMetaType<UserDescriptor>() {
		@Override
		public void serialize(MetaContext context, UserDescriptor value, DataOut out) {
			// The uid must come before the name, because deserialize reads the UUID first.
			// Swapping the order on one side only would misparse every record.
			FastMeta.META_UUID.serialize(context, value.uid, out);
			// UTF-8 applies on both write and read. A null name or uid
			// fails during serialization.
			var bytes = value.name.getBytes(StandardCharsets.UTF_8);
			SerializerPackNumber.INSTANCE.put(out, bytes.length);
			out.write(bytes);
		}

		@Override
		public UserDescriptor deserialize(MetaContext context, DataIn in) {
			try {
				// A failure reading either the UUID or the name is reported as
				// SecurityConnectionDropException with a "Body error:" prefix.
				var uid = FastMeta.META_UUID.deserialize(context, in);
				var size = DeserializerPackNumber.INSTANCE.put(in).intValue();
				var bytes = readBytes(in, size);
				var name = new String(bytes, StandardCharsets.UTF_8);
				return new UserDescriptor(uid, name);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<UserDescriptor> META = new FastMetaType<UserDescriptor>() {
		@Override
		public void serialize(MetaContext context, UserDescriptor value, DataOut out) {
			META_BODY.serialize(context, value, out);
		}

		@Override
		public UserDescriptor deserialize(MetaContext context, DataIn in) {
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
	protected final String name;

	/**
	 * Copies exactly size bytes into a growable buffer, at most 8192 per pass. For size 9000 that
	 * is one 8192-byte read, then 808 bytes into a freshly allocated array. Zero returns an empty
	 * array, and a negative size throws IllegalArgumentException.
	 */
	private static byte[] readBytes(DataIn in, int size) throws Exception {
		if (size < 0)
			throw new IllegalArgumentException("Negative size: " + size);
		var out = new ByteArrayOutputStream(Math.min(size, 8192));
		var chunk = new byte[Math.min(size, 8192)];
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			if (n != chunk.length)
				chunk = new byte[n];
			in.read(chunk);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public UserDescriptor(UUID uid, String name) {
		this.uid = uid;
		this.name = name;
	}

	public UUID getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof UserDescriptor))
			return false;
		UserDescriptor that = (UserDescriptor) o;
		// Both uid and name must match; a record with the same uid but a different name is not
		// equal.
		return Objects.equals(uid, that.uid) && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uid, name);
	}

	@Override
	public String toString() {
		return this.toString2();
	}

	/**
	 * Writes UserDescriptor(uid:..., name:...) into sb, the uid formatted by AString, and returns
	 * sb.
	 */
	public AString toAString(AString sb) {
		sb.add("UserDescriptor(");
		sb.add("uid:");
		sb.add(uid);
		sb.add(", ");
		sb.add("name:");
		sb.add(name);
		sb.add(')');
		return sb;
	}
}
