/*
 * Wraps one batch of ClientApiRegSafe traffic as a byte array passed through a BytesConverter, so
 * it can travel as a single serialized value. The sending constructors run calls against a remote
 * proxy, drain the context's pending remote bytes and convert them. The accept methods convert
 * data back and feed it to ClientApiRegSafe.META.makeLocal for dispatch. META writes and reads the
 * stored array with the standard byte-array codec and does not apply the provider again.
 */
package io.aether.api.clientserverregapi;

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

public class ClientApiRegSafeStream implements ToString {
	
	public static final FastMetaType<ClientApiRegSafeStream> META = new FastMetaType<ClientApiRegSafeStream>() {
		
		@Override public void serialize(FastFutureContext ctx, ClientApiRegSafeStream obj, DataOut out) {
			FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
		}
		
		@Override public ClientApiRegSafeStream deserialize(FastFutureContext ctx, DataIn in) {
			return new ClientApiRegSafeStream(FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));
		}
		
	};
	
	
	
	
	public final byte[] data;
	
	
	
	
	public ClientApiRegSafeStream(byte[] data) {
		
		this.data = data;
		
	}
	
	
	
	
	@Override public String toString() { return toString2(); };
	
	@Override public void toString(AString sb) {
		sb.add("ClientApiRegSafeStream").add('(');
		sb.add("data").add('[').add(data.length).add("]:").add(data);
		sb.add(')');
	}
	
	
	
	
	/**
	 * Converts data with the provider first, then parses the result as a sequence of command
	 * frames.
	 */
	public void accept(FastFutureContext context, BytesConverter provider, ClientApiRegSafe localApi) {
		var decryptedData = provider.apply(data);
		ClientApiRegSafe.META.makeLocal(context, new DataInOutStatic(decryptedData), localApi);
	}
	public void accept(FastApiContextLocal<? extends ClientApiRegSafe> context, BytesConverter provider) {
		accept(context, provider, (ClientApiRegSafe) context.localApi);
	}
	public void accept(BytesConverter provider, ClientApiRegSafe localApi) {
		// localApi must also implement FastFutureContextGetter, otherwise this cast throws
		// ClassCastException.
		accept(((FastFutureContextGetter) localApi).getFastFutureContext(), provider, localApi);
	}
	
	
	
	
	public ClientApiRegSafeStream(FastFutureContext context, BytesConverter provider, RemoteApiFuture<ClientApiRegSafeRemote> remote, AFuture sendFuture) {
		// Queued calls are executed into the context first, so remoteDataToArray on the next line
		// includes their bytes.
		remote.executeAll(context, sendFuture);
		data = provider.apply(context.remoteDataToArray());
	}
	public ClientApiRegSafeStream(FastFutureContext context, BytesConverter provider, AConsumer<ClientApiRegSafeRemote> remote) {
		var api = ClientApiRegSafe.META.makeRemote(context);
		remote.accept(api);
		data = provider.apply(context.remoteDataToArray());
	}
	
	
	/**
	 * Applies the provider to bytes that are already encoded, with no context involved.
	 */
	public ClientApiRegSafeStream(BytesConverter provider, byte[] remoteData) {
		data = provider.apply(remoteData);
	}
	
	
	public ClientApiRegSafeStream(FastFutureContextGetter context, BytesConverter provider, AConsumer<ClientApiRegSafeRemote> remote) {
		this(context.getFastFutureContext(), provider, remote);
	}
	
	
}
