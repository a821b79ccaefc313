/*
 * Holds the arguments of a direct registration call (salt, suffix, int passwords, parent UUID and
 * master key) and converts them to and from bytes. META_BODY writes the fields in a fixed order
 * and reads them back in that order, using readBytes and readInts to pull length-prefixed data in
 * bounded steps. META wraps META_BODY so that every decode failure reaches the caller as a
 * SecurityConnectionDropException. All fields are final, and equals compares the password array by
 * content.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Key;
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
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class ServerRegistrationApiRegistrationDirectArguments implements ToString {
	
	/**
	 * The wire layout is: a packed length and the UTF-8 bytes of salt, the same for suffix, a
	 * packed count and one writeInt per password, then the parent UUID and the master key. Only
	 * the length prefixes mark boundaries, so deserialize must read in exactly this order.
	 */
	public static final FastMetaType<ServerRegistrationApiRegistrationDirectArguments> META_BODY = new FastMetaType<ServerRegistrationApiRegistrationDirectArguments>() {
		@Override
		public void serialize(MetaContext context, ServerRegistrationApiRegistrationDirectArguments obj, DataOut out) {
			// getBytes is called on salt and suffix, so both must be non-null to be written. The
			// prefix is the UTF-8 byte count, not the character count; "é" counts as 2.
			final byte[] saltBytes = obj.salt.getBytes(StandardCharsets.UTF_8);
			SerializerPackNumber.INSTANCE.put(out, saltBytes.length);
			out.write(saltBytes);
			final byte[] suffixBytes = obj.suffix.getBytes(StandardCharsets.UTF_8);
			SerializerPackNumber.INSTANCE.put(out, suffixBytes.length);
			out.write(suffixBytes);
			SerializerPackNumber.INSTANCE.put(out, obj.passwords.length);
			for (final int password : obj.passwords) {
				out.writeInt(password);
			}
			FastMeta.META_UUID.serialize(context, obj.parent, out);
			Key.META.serialize(context, obj.masterKey, out);
		}
		@Override
		public ServerRegistrationApiRegistrationDirectArguments deserialize(MetaContext context, DataIn in) {
			try {
			// A negative length or count makes readBytes or readInts throw
			// IllegalArgumentException, which the catch below turns into a
			// SecurityConnectionDropException.
			final int saltLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
			final byte[] saltBytes = readBytes(in, saltLength);
			final String salt = new String(saltBytes, StandardCharsets.UTF_8);
			final int suffixLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
			final byte[] suffixBytes = readBytes(in, suffixLength);
			final String suffix = new String(suffixBytes, StandardCharsets.UTF_8);
			final int passwordCount = DeserializerPackNumber.INSTANCE.put(in).intValue();
			final int[] passwords = readInts(in, passwordCount);
			final UUID parent = FastMeta.META_UUID.deserialize(context, in);
			final Key masterKey = Key.META.deserialize(context, in);
			return new ServerRegistrationApiRegistrationDirectArguments(salt, suffix, passwords, parent, masterKey);
			} catch(Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	/**
	 * A SecurityConnectionDropException from META_BODY passes through unchanged, keeping its "Body
	 * error" text. Any other exception is rewrapped as a "Hierarchy error".
	 */
	public static final FastMetaType<ServerRegistrationApiRegistrationDirectArguments> META = new FastMetaType<ServerRegistrationApiRegistrationDirectArguments>() {
		@Override
		public void serialize(MetaContext context, ServerRegistrationApiRegistrationDirectArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}
		@Override
		public ServerRegistrationApiRegistrationDirectArguments deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch(SecurityConnectionDropException se) {
				throw se;
			} catch(Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};
	private static final int READ_CHUNK = 4096;
	/**
	 * Reads exactly length bytes through a buffer of at most READ_CHUNK bytes, so memory grows
	 * with the bytes actually read rather than with the declared length. For length 10000 it reads
	 * 4096, then 4096, then 1808 into a fresh array of that size. Length 0 returns an empty array
	 * without reading.
	 */
	private static byte[] readBytes(final DataIn in, final int length) {
		if (length < 0) throw new IllegalArgumentException("Negative length: " + length);
		final ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, READ_CHUNK));
		final byte[] chunk = new byte[Math.min(length, READ_CHUNK)];
		int remaining = length;
		while (remaining > 0) {
			final int n = Math.min(remaining, chunk.length);
			final byte[] part = n == chunk.length ? chunk : new byte[n];
			in.read(part);
			buf.write(part, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	/**
	 * Capacity starts at min(count, 4096) and doubles, capped at count, so the result is always
	 * exactly count long; for 10000 it goes 4096, 8192, 10000. The long multiply keeps the
	 * doubling from overflowing int.
	 */
	private static int[] readInts(final DataIn in, final int count) {
		if (count < 0) throw new IllegalArgumentException("Negative count: " + count);
		int[] result = new int[Math.min(count, READ_CHUNK)];
		for (int i = 0; i < count; i++) {
			if (i == result.length) {
				result = Arrays.copyOf(result, (int) Math.min(count, (long) result.length * 2));
			}
			result[i] = in.readInt();
		}
		return result;
	}
	protected final String salt;
	protected final String suffix;
	protected final int[] passwords;
	protected final UUID parent;
	protected final Key masterKey;
	/**
	 * Only passwords and masterKey are null-checked. The array is stored as given, so later
	 * changes to it show through getPasswords, equals and hashCode.
	 */
	public ServerRegistrationApiRegistrationDirectArguments(final String salt, final String suffix, final int[] passwords, final UUID parent, final Key masterKey) {
		if(passwords == null) throw new NullPointerException("Field 'passwords' cannot be null.");
		if(masterKey == null) throw new NullPointerException("Field 'masterKey' cannot be null.");
		this.salt = salt;
		this.suffix = suffix;
		this.passwords = passwords;
		this.parent = parent;
		this.masterKey = masterKey;
	}
	public String getSalt() {
		return salt;
	}
	public String getSuffix() {
		return suffix;
	}
	public int[] getPasswords() {
		return passwords;
	}
	/**
	 * Scans the array on every call, so each lookup costs time linear in the array length.
	 */
	public boolean passwordsContains(final int el) {
		for (final int password : passwords) {
			if (password == el) return true;
		}
		return false;
	}
	public UUID getParent() {
		return parent;
	}
	public Key getMasterKey() {
		return masterKey;
	}
	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof ServerRegistrationApiRegistrationDirectArguments)) return false;
		final ServerRegistrationApiRegistrationDirectArguments that = (ServerRegistrationApiRegistrationDirectArguments) o;
		// Arrays.equals and Arrays.hashCode compare passwords by content, so two objects holding
		// distinct arrays with the same values are equal and hash alike.
		return Objects.equals(salt, that.salt)
				&& Objects.equals(suffix, that.suffix)
				&& Arrays.equals(passwords, that.passwords)
				&& Objects.equals(parent, that.parent)
				&& Objects.equals(masterKey, that.masterKey);
	}
	@Override
	public int hashCode() {
		return Objects.hash(salt, suffix, Arrays.hashCode(passwords), parent, masterKey);
	}
	@Override
	public String toString() {
		return toString2();
	}
	@Override
	public AString toAString(final AString sb) {
		sb.add("ServerRegistrationApiRegistrationDirectArguments(");
		sb.add("salt:");
		sb.add(salt);
		sb.add(", ");
		sb.add("suffix:");
		sb.add(suffix);
		sb.add(", ");
		sb.add("passwords:");
		sb.add(passwords);
		sb.add(", ");
		sb.add("parent:");
		sb.add(parent);
		sb.add(", ");
		sb.add("masterKey:");
		sb.add(masterKey);
		sb.add(')');
		return sb;
	}
}
