/*
 * Wire codec and value holder for a single message string. The layout is a packed-number byte
 * count followed by that many UTF-8 bytes. META_BODY does the encoding and decoding. META is the
 * wrapper that callers use, and any decode error reaches them as SecurityConnectionDropException.
 * The msg field is final and drives equals, hashCode and the text form.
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

public class ServiceServerApiSendMessageArguments implements ToString{
	public static final FastMetaType<ServiceServerApiSendMessageArguments> META_BODY = new FastMetaType<ServiceServerApiSendMessageArguments>() {

		@Override
		public void serialize(MetaContext context, ServiceServerApiSendMessageArguments value, DataOut out) {
			// The message is encoded as UTF-8 and decoded the same way on read. A null msg throws
			// before anything is written.
			var bytes = value.msg.getBytes(StandardCharsets.UTF_8);
			// The length written is the encoded byte count, so a three-character message in a
			// multi-byte script can need nine bytes.
			SerializerPackNumber.INSTANCE.put(out, bytes.length);
			out.write(bytes);
		}

		@Override
		public ServiceServerApiSendMessageArguments deserialize(MetaContext context, DataIn in) {
			try {
				// A malformed length, a read failure or a negative size all end in
				// SecurityConnectionDropException tagged "Body error:".
				var size = DeserializerPackNumber.INSTANCE.put(in).intValue();
				var bytes = readBytes(in, size);
				var msg = new String(bytes, StandardCharsets.UTF_8);
				return new ServiceServerApiSendMessageArguments(msg);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<ServiceServerApiSendMessageArguments> META = new FastMetaType<ServiceServerApiSendMessageArguments>() {

		@Override
		public void serialize(MetaContext context, ServiceServerApiSendMessageArguments value, DataOut out) {
			META_BODY.serialize(context, value, out);
		}

		@Override
		public ServiceServerApiSendMessageArguments deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final String msg;

	/**
	 * The declared size is not trusted for allocation: buffers start at min(size, 8192). Bytes are
	 * then copied chunk by chunk until remaining reaches 0. With size 10000 this reads 8192 bytes
	 * and then 1808. A negative size is rejected before anything is read.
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

	public ServiceServerApiSendMessageArguments(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof ServiceServerApiSendMessageArguments))
			return false;
		ServiceServerApiSendMessageArguments that = (ServiceServerApiSendMessageArguments) o;
		// Objects.equals lets two instances whose msg is null compare equal without a
		// NullPointerException.
		return Objects.equals(msg, that.msg);
	}

	@Override
	public int hashCode() {
		return Objects.hash(msg);
	}

	@Override
	public String toString() {
		return this.toString2();
	}

	/**
	 * Produces ServiceServerApiSendMessageArguments(msg:value) in sb and returns sb.
	 */
	public AString toAString(AString sb) {
		sb.add("ServiceServerApiSendMessageArguments(");
		sb.add("msg:");
		sb.add(msg);
		sb.add(')');
		return sb;
	}
}
