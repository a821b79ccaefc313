/*
 * Carries one name string over the wire. META_BODY writes the UTF-8 byte length as a packed number
 * and then the bytes, and reads that layout back through readBytes. META delegates to META_BODY
 * and turns any failure into SecurityConnectionDropException. Instances are immutable, compare by
 * name, and print through toAString.
 */
package io.aether.api.chatdsl;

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

public class ServiceServerApiRegistrationArguments implements ToString{
	public static final FastMetaType<ServiceServerApiRegistrationArguments> META_BODY = new FastMetaType<ServiceServerApiRegistrationArguments>() {

		@Override
		public void serialize(MetaContext context, ServiceServerApiRegistrationArguments value, DataOut out) {
			// Encoded as UTF-8, as the reader decodes it. A null name throws here.
			var bytes = value.name.getBytes(StandardCharsets.UTF_8);
			// The prefix counts UTF-8 bytes, not characters: "é" is written with length 2.
			SerializerPackNumber.INSTANCE.put(out, bytes.length);
			out.write(bytes);
		}

		@Override
		public ServiceServerApiRegistrationArguments deserialize(MetaContext context, DataIn in) {
			try {
				// Any exception from here on, a negative length included, becomes
				// SecurityConnectionDropException with a "Body error:" prefix.
				var size = DeserializerPackNumber.INSTANCE.put(in).intValue();
				var bytes = readBytes(in, size);
				var name = new String(bytes, StandardCharsets.UTF_8);
				return new ServiceServerApiRegistrationArguments(name);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<ServiceServerApiRegistrationArguments> META = new FastMetaType<ServiceServerApiRegistrationArguments>() {

		@Override
		public void serialize(MetaContext context, ServiceServerApiRegistrationArguments value, DataOut out) {
			META_BODY.serialize(context, value, out);
		}

		@Override
		public ServiceServerApiRegistrationArguments deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final String name;

	/**
	 * Reads size bytes in chunks of at most 8192, so a large declared length allocates no more
	 * than 8192 bytes up front. For size 20000 the passes read 8192, 8192 and then 3616 into a
	 * new, smaller array. Size 0 skips the loop and yields an empty array.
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

	public ServiceServerApiRegistrationArguments(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The check uses instanceof, so a subclass instance with the same name also counts as
		// equal.
		if (o == null || !(o instanceof ServiceServerApiRegistrationArguments))
			return false;
		ServiceServerApiRegistrationArguments that = (ServiceServerApiRegistrationArguments) o;
		return Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}

	@Override
	public String toString() {
		return this.toString2();
	}

	/**
	 * Appends ServiceServerApiRegistrationArguments(name:value) to sb and returns that same
	 * builder so calls can be chained.
	 */
	public AString toAString(AString sb) {
		sb.add("ServiceServerApiRegistrationArguments(");
		sb.add("name:");
		sb.add(name);
		sb.add(')');
		return sb;
	}
}
