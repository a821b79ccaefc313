/*
 * Holds the arguments of one call, a UUID paired with a ClientInteractionClientStream, and
 * converts them to and from a byte stream. META is the entry point and hands the work to
 * META_BODY. META_BODY writes the uid and then the stream, and reads them back in the same order.
 * Any failure while reading surfaces as SecurityConnectionDropException, and its "Body error" or
 * "Hierarchy error" prefix shows which layer caught it. Both fields are final, and equality and
 * hashing cover both.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class ClientApiSafeClientInteractionArguments implements ToString {
	/**
	 * Field order here is the wire format, so uid must stay first and stream second on both the
	 * writing and the reading side; changing only one side would misread every message.
	 */
	public static final FastMetaType<ClientApiSafeClientInteractionArguments> META_BODY = new FastMetaType<>() {

		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeClientInteractionArguments obj, final DataOut out) {
			FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
			ClientInteractionClientStream.META.serialize(serializeContext, obj.stream, out);
		}

		@Override
		public ClientApiSafeClientInteractionArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			// Every exception is wrapped, including the constructor rejecting a null stream, so a
			// malformed body becomes a connection drop rather than a stray runtime error.
			try {
				final UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
				final ClientInteractionClientStream stream = ClientInteractionClientStream.META.deserialize(serializeContext, in);
				return new ClientApiSafeClientInteractionArguments(uid, stream);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	/**
	 * This is the codec callers use. It adds no bytes of its own, so its output is exactly the
	 * body's output.
	 */
	public static final FastMetaType<ClientApiSafeClientInteractionArguments> META = new FastMetaType<>() {
		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeClientInteractionArguments obj, final DataOut out) {
			ClientApiSafeClientInteractionArguments.META_BODY.serialize(serializeContext, obj, out);
		}

		@Override
		public ClientApiSafeClientInteractionArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			try {
				return ClientApiSafeClientInteractionArguments.META_BODY.deserialize(serializeContext, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final UUID uid;

	protected final ClientInteractionClientStream stream;

	/**
	 * Only stream is checked here, so uid may be null. The equals and hashCode methods cope with a
	 * null uid because they go through Objects.
	 */
	public ClientApiSafeClientInteractionArguments(final UUID uid, final ClientInteractionClientStream stream) {
		if (stream == null) {
			throw new NullPointerException("Field 'stream' cannot be null.");
		}
		this.uid = uid;
		this.stream = stream;
	}

	public UUID getUid() {
		return this.uid;
	}

	public ClientInteractionClientStream getStream() {
		return this.stream;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || !(o instanceof ClientApiSafeClientInteractionArguments)) {
			return false;
		}
		final ClientApiSafeClientInteractionArguments that = (ClientApiSafeClientInteractionArguments) o;
		return Objects.equals(this.uid, that.uid) && Objects.equals(this.stream, that.stream);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.uid, this.stream);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(final AString sb) {
		// Produces text of the form ClientApiSafeClientInteractionArguments(uid:..., stream:...).
		sb.add("ClientApiSafeClientInteractionArguments(");
		sb.add("uid:");
		sb.add(this.uid);
		sb.add(", ");
		sb.add("stream:");
		sb.add(this.stream);
		sb.add(')');
		return sb;
	}
}
