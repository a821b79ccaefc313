/*
 * Holds a batch of remote-API calls as a converted byte array. The sending constructors record
 * calls made on a SmartHomeCommutatorApiRemote into a FastFutureContext. They then take that
 * context's bytes and store them in data after a BytesConverter. The accept methods run data
 * through a converter and replay it onto a local SmartHomeCommutatorApi via makeLocal.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.FastApiContextLocal;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastFutureContextGetter;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.RemoteApiFuture;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;

public class SmartHomeCommutatorStream implements ToString {
	/**
	 * Serializes only the data bytes, and deserialization wraps them unchanged with no converter
	 * applied, so the wire form is the already-converted array.
	 */
	public static final FastMetaType<SmartHomeCommutatorStream> META = new FastMetaType<SmartHomeCommutatorStream>() {
		@Override
		public void serialize(FastFutureContext serializeContext, SmartHomeCommutatorStream obj, DataOut dataOut) {
			FastMeta.META_ARRAY_BYTE.serialize(serializeContext, obj.data, dataOut);
		}

		@Override
		public SmartHomeCommutatorStream deserialize(FastFutureContext serializeContext, DataIn dataIn) {
			return new SmartHomeCommutatorStream(FastMeta.META_ARRAY_BYTE.deserialize(serializeContext, dataIn));
		}
	};
	public final byte[] data;

	public SmartHomeCommutatorStream(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public void toString(AString sb) {
		sb.add("SmartHomeCommutatorStream(");
		sb.add("data[").add(data.length).add("]:").add(data);
		sb.add(')');
	}

	/**
	 * data is converted by provider first, so provider must undo whatever converter built the
	 * stream; makeLocal then reads the result from a fresh DataInOutStatic.
	 */
	public void accept(FastFutureContext context, BytesConverter provider, SmartHomeCommutatorApi localApi) {
		byte[] decryptedData = provider.apply(data);
		SmartHomeCommutatorApi.META.makeLocal(context, new DataInOutStatic(decryptedData), localApi);
	}

	public void accept(FastApiContextLocal<? extends SmartHomeCommutatorApi> context, BytesConverter provider) {
		accept(context, provider, context.localApi);
	}

	/**
	 * localApi must also implement FastFutureContextGetter, otherwise the cast throws
	 * ClassCastException.
	 */
	public void accept(BytesConverter provider, SmartHomeCommutatorApi localApi) {
		accept(((FastFutureContextGetter) localApi).getFastFutureContext(), provider, localApi);
	}

	/**
	 * executeAll must run before remoteDataToArray so the pending calls of remote are written into
	 * context before its bytes are taken.
	 */
	public SmartHomeCommutatorStream(FastFutureContext context, BytesConverter provider, RemoteApiFuture<SmartHomeCommutatorApiRemote> remote, AFuture sendFuture) {
		remote.executeAll(context, sendFuture);
		this.data = provider.apply(context.remoteDataToArray());
	}

	/**
	 * The consumer's calls on api are recorded into context, and only after it returns are the
	 * bytes collected and converted.
	 */
	public SmartHomeCommutatorStream(FastFutureContext context, BytesConverter provider, AConsumer<SmartHomeCommutatorApiRemote> remote) {
		SmartHomeCommutatorApiRemote api = SmartHomeCommutatorApi.META.makeRemote(context);
		remote.accept(api);
		this.data = provider.apply(context.remoteDataToArray());
	}

	/**
	 * Unlike the single-argument constructor, this one passes remoteData through provider before
	 * storing it.
	 */
	public SmartHomeCommutatorStream(BytesConverter provider, byte[] remoteData) {
		this.data = provider.apply(remoteData);
	}

	public SmartHomeCommutatorStream(FastFutureContextGetter context, BytesConverter provider, AConsumer<SmartHomeCommutatorApiRemote> remote) {
		this(context.getFastFutureContext(), provider, remote);
	}
}
