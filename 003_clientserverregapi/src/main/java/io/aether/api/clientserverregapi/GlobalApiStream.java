/*
 * Wraps a byte array as a serializable value. META writes it with META_ARRAY_BYTE alone and reads
 * it back into a new instance. toString goes through toString2 to the AString form, which prints
 * the length in brackets followed by the bytes.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * One batch of command bytes for the owner's control channel, already passed through a
 * BytesConverter.
 */
public class GlobalApiStream implements ToString {
	
	public static final FastMetaType<GlobalApiStream> META = new FastMetaType<GlobalApiStream>() {
		
		@Override public void serialize(FastFutureContext ctx, GlobalApiStream obj, DataOut out) {
			FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
		}
		
		@Override public GlobalApiStream deserialize(FastFutureContext ctx, DataIn in) {
			return new GlobalApiStream(FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));
		}
		
	};
	
	
	
	
	/**
	 * The constructor stores the given reference without copying, so later writes to the caller's
	 * array show up here.
	 */
	public final byte[] data;
	
	
	
	
	public GlobalApiStream(byte[] data) {
		
		this.data = data;
		
	}
	
	
	
	
	@Override public String toString() { return toString2(); };
	
	@Override public void toString(AString sb) {
		sb.add("GlobalApiStream").add('(');
		// data.length makes this throw a NullPointerException when data is null.
		sb.add("data").add('[').add(data.length).add("]:").add(data);
		sb.add(')');
	}
	
	
}
