/*
 * Holds the wire codec for HardwareDevice arrays: a packed length followed by each element in its
 * own HardwareDevice.META form.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.List;

public final class SmarthomeMeta {
	public static final FastMetaType<HardwareDevice[]> META_ARRAY_HardwareDevice = new FastMetaType<HardwareDevice[]>() {
		@Override
		public void serialize(FastFutureContext serializeContext, HardwareDevice[] obj, DataOut dataOut) {
			SerializerPackNumber.INSTANCE.put(dataOut, obj.length);
			for (HardwareDevice el : obj)
				HardwareDevice.META.serialize(serializeContext, el, dataOut);
		}

		@Override
		public HardwareDevice[] deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			// Lengths below zero or above Integer.MAX_VALUE throw IllegalStateException before any
			// element is read.
			long rawLen = DeserializerPackNumber.INSTANCE.put(dataIn).longValue();
			if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
				throw new IllegalStateException("Invalid array length: " + rawLen);
			}
			int len = (int) rawLen;
			// Capacity is capped at 16 so a large declared length does not allocate up front; for
			// length 3 the list starts at 3, for 1000 at 16, and it grows as elements actually
			// arrive.
			List<HardwareDevice> list = new ArrayList<>(Math.min(len, 16));
			for (int i = 0; i < len; i++) {
				list.add(HardwareDevice.META.deserialize(serializeContext, dataIn));
			}
			return list.toArray(new HardwareDevice[0]);
		}
	};
}
