/*
 * Wraps a double as a VariantData with type id 3. META delegates straight to META_BODY without
 * framing, so both forms are just the value written by writeDouble and read back by readDouble.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class VariantDouble extends VariantData implements ToString {
	@Override
	public int getAetherTypeId() {
		return 3;
	}

	public static final FastMetaType<VariantDouble> META_BODY = new FastMetaType<VariantDouble>() {
		@Override
		public void serialize(FastFutureContext serializeContext, VariantDouble obj, DataOut dataOut) {
			dataOut.writeDouble(obj.value);
		}

		@Override
		public VariantDouble deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			double value = dataIn.readDouble();
			return new VariantDouble(value);
		}
	};
	public static final FastMetaType<VariantDouble> META = new FastMetaType<VariantDouble>() {
		@Override
		public void serialize(FastFutureContext serializeContext, VariantDouble obj, DataOut dataOut) {
			META_BODY.serialize(serializeContext, obj, dataOut);
		}

		@Override
		public VariantDouble deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			return META_BODY.deserialize(serializeContext, dataIn);
		}
	};
	protected final double value;

	public VariantDouble(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The instanceof test lets a subclass instance equal a VariantDouble holding the same
		// value.
		if (o == null || !(o instanceof VariantDouble)) return false;
		VariantDouble that = (VariantDouble) o;
		// Objects.equals boxes to Double, whose equals compares bit patterns: two NaN values are
		// equal, while 0.0 and -0.0 are not, unlike the == operator.
		return Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		// Hashing the boxed Double keeps hashCode consistent with that bit-pattern equality, so
		// NaN always hashes the same.
		return Objects.hash(value);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public void toString(AString sb) {
		sb.add("VariantDouble(");
		sb.add("value:").add(value);
		sb.add(')');
	}
}
