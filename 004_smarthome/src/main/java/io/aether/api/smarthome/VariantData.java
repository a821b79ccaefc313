/*
 * Serializes the VariantData hierarchy by writing the subtype's id byte and handing the body to
 * that subtype's META_BODY. Deserializing reads the byte and dispatches the same way. Every
 * failure while reading becomes a SecurityConnectionDropException. Writing an object with an
 * unknown id throws IllegalStateException after the id byte is already in the output.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * Base of the variant hierarchy. Wire form: one type-id byte (1 VariantBool, 2 VariantLong,
 * 3 VariantDouble), then the body of the subtype that id selects.
 */
public abstract class VariantData implements ToString, FastMetaHierarchyType {
	public static final FastMetaType<VariantData> META = new FastMetaType<VariantData>() {
		@Override
		public void serialize(FastFutureContext serializeContext, VariantData obj, DataOut dataOut) {
			// The id is written as one byte before the switch. A VariantLong, for example, starts
			// with 2, which the test checks.
			dataOut.writeByte(obj.getAetherTypeId());
			switch (obj.getAetherTypeId()) {
				case 1:
					VariantBool.META_BODY.serialize(serializeContext, (VariantBool) obj, dataOut);
					break;
				case 2:
					VariantLong.META_BODY.serialize(serializeContext, (VariantLong) obj, dataOut);
					break;
				case 3:
					VariantDouble.META_BODY.serialize(serializeContext, (VariantDouble) obj, dataOut);
					break;
				default:
					throw new IllegalStateException("Cannot serialize 'VariantData' with unknown type id " + obj.getAetherTypeId());
			}
		}

		@Override
		public VariantData deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			try {
				// readUByte yields 0 to 255. An input starting with 9 reaches the default case.
				int typeId = dataIn.readUByte();
				switch (typeId) {
					case 1:
						return VariantBool.META_BODY.deserialize(serializeContext, dataIn);
					case 2:
						return VariantLong.META_BODY.deserialize(serializeContext, dataIn);
					case 3:
						return VariantDouble.META_BODY.deserialize(serializeContext, dataIn);
					default:
						throw new IllegalStateException("Bad type id " + typeId + " for type 'VariantData'");
				}
			} catch (SecurityConnectionDropException se) {
				// Rethrown unchanged so that it is not wrapped a second time and keeps its own
				// message.
				throw se;
			} catch (Exception e) {
				// Catches the default case's IllegalStateException and any error from a body
				// reader, and passes on its message under the same exception type.
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};
}
