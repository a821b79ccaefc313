/*
 * Wraps a boolean as a VariantData with type id 1, beside ids 2 and 3 used by VariantLong and
 * VariantDouble. META adds no framing and delegates straight to META_BODY, so both write the same
 * single byte.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class VariantBool extends VariantData implements ToString {
	@Override
	public int getAetherTypeId() {
		return 1;
	}

	public static final FastMetaType<VariantBool> META_BODY = new FastMetaType<VariantBool>() {
		@Override
		public void serialize(FastFutureContext serializeContext, VariantBool obj, DataOut dataOut) {
			// Writes 1 for true and 0 for false.
			dataOut.writeByte(obj.value ? 1 : 0);
		}

		@Override
		public VariantBool deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			// Any byte greater than zero reads as true, so a byte of 2 also gives true, while 0
			// gives false.
			boolean value = dataIn.readByte() > 0;
			return new VariantBool(value);
		}
	};
	public static final FastMetaType<VariantBool> META = new FastMetaType<VariantBool>() {
		@Override
		public void serialize(FastFutureContext serializeContext, VariantBool obj, DataOut dataOut) {
			META_BODY.serialize(serializeContext, obj, dataOut);
		}

		@Override
		public VariantBool deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			return META_BODY.deserialize(serializeContext, dataIn);
		}
	};
	protected final boolean value;

	public VariantBool(boolean value) {
		this.value = value;
	}

	public boolean isValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The instanceof test lets a subclass of VariantBool compare equal when its value matches.
		if (o == null || !(o instanceof VariantBool)) return false;
		VariantBool that = (VariantBool) o;
		return Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		// Hashing the boxed value keeps equal objects on equal hash codes, consistent with equals.
		return Objects.hash(value);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public void toString(AString sb) {
		sb.add("VariantBool(");
		sb.add("value:").add(value);
		sb.add(')');
	}
}
