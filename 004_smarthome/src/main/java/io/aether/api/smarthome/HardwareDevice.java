package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * No fields: nothing here reads any, so the wire form is empty.
 */
public class HardwareDevice {
	public static final FastMetaType<HardwareDevice> META = new FastMetaType<HardwareDevice>() {
		@Override
		public void serialize(FastFutureContext serializeContext, HardwareDevice obj, DataOut dataOut) {
		}

		@Override
		public HardwareDevice deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			return new HardwareDevice();
		}
	};
}
