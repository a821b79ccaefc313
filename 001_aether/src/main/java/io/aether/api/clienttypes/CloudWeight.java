/*
 * Pairs a short sid with a long weight and defines the binary codec for the pair. META_BODY writes
 * sid and then weight, and reads them back in that order. META delegates to it and turns read
 * failures into SecurityConnectionDropException. Both fields are final primitives, so there is no
 * null case to check.
 */
package io.aether.api.clienttypes;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class CloudWeight implements ToString {
	public static final FastMetaType<CloudWeight> META_BODY = new FastMetaType<>() {
		@Override
		public void serialize(MetaContext __context, CloudWeight __item, DataOut __out) {
			// sid goes out before weight, and the reader expects the same order. Swapping them
			// would misread every CloudWeight embedded in a ClientInfo.
			__out.writeShort(__item.sid);
			__out.writeLong(__item.weight);
		}
		@Override
		public CloudWeight deserialize(MetaContext __context, DataIn __in) {
			try {
				var sid = __in.readShort();
				var weight = __in.readLong();
				return new CloudWeight(sid, weight);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: "+e.getMessage());
			}
		}
	};

	public static final FastMetaType<CloudWeight> META = new FastMetaType<>() {
		@Override
		public void serialize(MetaContext context, CloudWeight item, DataOut out) {
			META_BODY.serialize(context, item, out);
		}

		@Override
		public CloudWeight deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	}
	;

	protected final short sid;
	protected final long weight;

	public CloudWeight(short sid, long weight) {
		this.sid = sid;
		this.weight = weight;
	}

	public short getSid() {
		return sid;
	}

	public long getWeight() {
		return weight;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof CloudWeight)) return false;
		var that = (CloudWeight) o;
		// Objects.equals on the boxed primitives compares values, so two instances are equal
		// exactly when both sid and weight match. This is consistent with Objects.hash in
		// hashCode.
		return Objects.equals(sid, that.sid) && Objects.equals(weight, that.weight);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sid, weight);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("CloudWeight(");
		sb.add("sid:");
		sb.add(sid);
		sb.add(", ");
		sb.add("weight:");
		sb.add(weight);
		sb.add(')');
		return sb;
	}
}
