/*
 * Wraps a long as a VariantData with type id 2. META adds nothing around META_BODY, so the
 * serialized form is only the value passed to writeLong, read back with readLong into a new
 * instance.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class VariantLong extends VariantData implements ToString {
	@Override
	public int getAetherTypeId() {
		return 2;
	}

	public static final FastMetaType<VariantLong> META_BODY = new FastMetaType<VariantLong>() {
		@Override
		public void serialize(FastFutureContext serializeContext, VariantLong obj, DataOut dataOut) {
			dataOut.writeLong(obj.value);
		}

		@Override
		public VariantLong deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			long value = dataIn.readLong();
			return new VariantLong(value);
		}
	};
	public static final FastMetaType<VariantLong> META = new FastMetaType<VariantLong>() {
		@Override
		public void serialize(FastFutureContext serializeContext, VariantLong obj, DataOut dataOut) {
			META_BODY.serialize(serializeContext, obj, dataOut);
		}

		@Override
		public VariantLong deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			return META_BODY.deserialize(serializeContext, dataIn);
		}
	};
	protected final long value;

	public VariantLong(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof VariantLong)) return false;
		VariantLong that = (VariantLong) o;
		// Comparing the boxed values gives the same result as comparing the longs directly; the
		// instanceof test allows a subclass to be equal when values match.
		return Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		// Objects.hash wraps the value in a one-element array, so the result is 31 plus
		// Long.hashCode(value) rather than Long.hashCode itself, but it still matches equals.
		return Objects.hash(value);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public void toString(AString sb) {
		sb.add("VariantLong(");
		sb.add("value:").add(value);
		sb.add(')');
	}
}
