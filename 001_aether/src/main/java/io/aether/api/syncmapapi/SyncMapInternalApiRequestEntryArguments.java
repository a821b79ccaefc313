/*
 * Holds the byte-array key of requestEntry and defines its codecs. The wire layout is a packed
 * length followed by the raw bytes, and decoding checks the length against the remaining input.
 * The constructor stores the given array and getKey returns that same array. Equality and hash
 * compare content.
 */
package io.aether.api.syncmapapi;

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

public class SyncMapInternalApiRequestEntryArguments implements ToString {
	public static final FastMetaType<SyncMapInternalApiRequestEntryArguments> META_BODY = new FastMetaType<SyncMapInternalApiRequestEntryArguments>() {
		@Override
		public void serialize(MetaContext ctx, SyncMapInternalApiRequestEntryArguments obj, DataOut out) {
			SerializerPackNumber.INSTANCE.put(out, obj.key.length);
			out.write(obj.key);
		}

		@Override
		public SyncMapInternalApiRequestEntryArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
				// A length of 3 with at least 3 bytes left reads those 3 bytes. A larger length
				// throws here; the catch below turns it into "Body error: Invalid array size: N".
				if (arraySize < 0 || arraySize > in.getSizeForRead()) {
					throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
				}
				byte[] key = new byte[arraySize];
				in.read(key);
				return new SyncMapInternalApiRequestEntryArguments(key);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	public static final FastMetaType<SyncMapInternalApiRequestEntryArguments> META = new FastMetaType<SyncMapInternalApiRequestEntryArguments>() {
		@Override
		public void serialize(MetaContext ctx, SyncMapInternalApiRequestEntryArguments obj, DataOut out) {
			SyncMapInternalApiRequestEntryArguments.META_BODY.serialize(ctx, obj, out);
		}

		@Override
		public SyncMapInternalApiRequestEntryArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				return SyncMapInternalApiRequestEntryArguments.META_BODY.deserialize(ctx, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final byte[] key;

	public SyncMapInternalApiRequestEntryArguments(byte[] key) {
		if (key == null) {
			throw new NullPointerException("Field 'key' cannot be null.");
		}
		this.key = key;
	}

	public byte[] getKey() {
		return key;
	}

	/**
	 * Linear scan of the key; returns false for an empty key.
	 */
	public boolean keyContains(byte el) {
		for (byte b : key) {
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
		if (o != null && o instanceof SyncMapInternalApiRequestEntryArguments) {
			SyncMapInternalApiRequestEntryArguments that = (SyncMapInternalApiRequestEntryArguments) o;
			// Compares content, so two distinct arrays holding the same bytes are equal.
			return Arrays.equals(key, that.key);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the content so that the result agrees with equals.
		return Objects.hash(Arrays.hashCode(key));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("SyncMapInternalApiRequestEntryArguments(");
		sb.add("key:");
		sb.add(key);
		sb.add(')');
		return sb;
	}
}
