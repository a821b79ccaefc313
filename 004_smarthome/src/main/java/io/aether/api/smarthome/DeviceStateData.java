/*
 * Supplies the FastMetaType for DeviceStateData. serialize leaves the output untouched, and
 * deserialize consumes no bytes and returns a new instance on each call.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * No fields: nothing here reads any, so the wire form is empty.
 */
public class DeviceStateData {
	public static final FastMetaType<DeviceStateData> META = new FastMetaType<DeviceStateData>() {
		@Override
		public void serialize(FastFutureContext serializeContext, DeviceStateData obj, DataOut dataOut) {
		}

		@Override
		public DeviceStateData deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			return new DeviceStateData();
		}
	};
}
