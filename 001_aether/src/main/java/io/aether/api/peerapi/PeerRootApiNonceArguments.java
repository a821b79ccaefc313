/*
 * Carries one int, named data, as the nonce call's argument and turns it into bytes and back.
 * META_BODY writes it with writeInt and reads it with readInt. It turns any read failure into a
 * SecurityConnectionDropException. META delegates to META_BODY, passes drop exceptions through
 * unchanged and wraps other errors as hierarchy errors.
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

public class PeerRootApiNonceArguments implements ToString {
	public static final FastMetaType<PeerRootApiNonceArguments> META_BODY = new FastMetaType<PeerRootApiNonceArguments>() {

		@Override
		public void serialize(MetaContext ctx, PeerRootApiNonceArguments obj, DataOut out) {
			// A bare int with no prefix or tag, so deserialize must read exactly one int back.
			out.writeInt(obj.data);
		}

		@Override
		public PeerRootApiNonceArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				int data;
				data = in.readInt();
				return new PeerRootApiNonceArguments(data);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}

	};
	public static final FastMetaType<PeerRootApiNonceArguments> META = new FastMetaType<PeerRootApiNonceArguments>() {

		@Override
		public void serialize(MetaContext ctx, PeerRootApiNonceArguments obj, DataOut out) {
			PeerRootApiNonceArguments.META_BODY.serialize(ctx, obj, out);
		}

		@Override
		public PeerRootApiNonceArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				return PeerRootApiNonceArguments.META_BODY.deserialize(ctx, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}

	};

	protected final int data;

	/**
	 * Any int is accepted, zero and negatives included.
	 */
	public PeerRootApiNonceArguments(int data) {
		this.data = data;
	}

	public int getData() {
		return data;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof PeerRootApiNonceArguments))
			return false;
		PeerRootApiNonceArguments that = (PeerRootApiNonceArguments) o;
		// Objects.equals boxes both ints and compares their values.
		return Objects.equals(this.data, that.data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.data);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("PeerRootApiNonceArguments(");
		sb.add(("data:"));
		sb.add(this.data);
		sb.add(')');
		return sb;
	}

}
