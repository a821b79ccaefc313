/*
 * Wraps one PeerSessionStream as the argument of the enter call and turns it into bytes and back.
 * META_BODY writes only the stream through PeerSessionStream.META and reads it back. It turns any
 * read failure into a SecurityConnectionDropException. META delegates to META_BODY, passes drop
 * exceptions through unchanged and wraps any other error as a hierarchy error. Equality, hash and
 * text form all rest on the one stream field.
 */
package io.aether.api.peerapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class PeerRootApiEnterArguments implements ToString {
	public static final FastMetaType<PeerRootApiEnterArguments> META_BODY = new FastMetaType<PeerRootApiEnterArguments>() {

		@Override
		public void serialize(MetaContext ctx, PeerRootApiEnterArguments obj, DataOut out) {
			PeerSessionStream.META.serialize(ctx, obj.stream, out);
		}

		@Override
		public PeerRootApiEnterArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				PeerSessionStream stream;
				// Reading yields a PeerSessionStream.In bound to ctx, so decoded arguments always
				// carry an inbound stream.
				stream = PeerSessionStream.META.deserialize(ctx, in);
				return new PeerRootApiEnterArguments(stream);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}

	};
	public static final FastMetaType<PeerRootApiEnterArguments> META = new FastMetaType<PeerRootApiEnterArguments>() {

		@Override
		public void serialize(MetaContext ctx, PeerRootApiEnterArguments obj, DataOut out) {
			PeerRootApiEnterArguments.META_BODY.serialize(ctx, obj, out);
		}

		@Override
		public PeerRootApiEnterArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				return PeerRootApiEnterArguments.META_BODY.deserialize(ctx, in);
			} catch (SecurityConnectionDropException se) {
				// Rethrown as is so a body error keeps its own message instead of being wrapped a
				// second time as a hierarchy error.
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}

	};

	protected final PeerSessionStream stream;

	public PeerRootApiEnterArguments(PeerSessionStream stream) {
		// Null is rejected here, so serialize never meets a null stream.
		if (stream == null)
			throw new NullPointerException("Field 'stream' cannot be null.");
		this.stream = stream;
	}

	public PeerSessionStream getStream() {
		return stream;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof PeerRootApiEnterArguments))
			return false;
		PeerRootApiEnterArguments that = (PeerRootApiEnterArguments) o;
		return Objects.equals(this.stream, that.stream);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.stream);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("PeerRootApiEnterArguments(");
		sb.add(("stream:"));
		sb.add(this.stream);
		sb.add(')');
		return sb;
	}

}
