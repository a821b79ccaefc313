/*
 * Holds a codec for ServerDescriptor arrays. It writes a packed element count followed by each
 * descriptor in order through ServerDescriptor.META, and reads them back in the same order.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.ServerDescriptor;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;

public final class ClientServerRegApiMeta {
	
	/**
	 * Serializes an array of server descriptors as a packed length followed by the elements.
	 */
	public static final FastMetaType<ServerDescriptor[]> META_ARRAY_ServerDescriptor = new FastMetaType<ServerDescriptor[]>() {
		@Override public void serialize(FastFutureContext serializeContext, ServerDescriptor[] obj, DataOut out) {
			SerializerPackNumber.INSTANCE.put(out, obj.length);
			for(var el : obj) {
				ServerDescriptor.META.serialize(serializeContext, el, out);
			}
		}
		@Override public ServerDescriptor[] deserialize(FastFutureContext serializeContext, DataIn in) {
			// The packed count is read as a long and rejected if it is negative or above
			// Integer.MAX_VALUE. A corrupt length therefore fails with IllegalArgumentException
			// before the int cast could wrap.
			long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
			if(rawLen < 0 || rawLen > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Invalid array length: " + rawLen);
			}
			int len = (int) rawLen;
			// The list is not pre-sized from the declared length, so memory grows only as
			// descriptors actually decode. A count of 0 yields an empty array.
			var list = new ArrayList<ServerDescriptor>();
			for(int i = 0; i < len; i++) {
				list.add(ServerDescriptor.META.deserialize(serializeContext, in));
			}
			return list.toArray(new ServerDescriptor[0]);
		}
	}; 
	
	
}
