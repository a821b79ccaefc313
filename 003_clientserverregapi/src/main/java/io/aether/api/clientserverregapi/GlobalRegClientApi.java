/*
 * Declares the client side of the global registration exchange with no callable commands, an EMPTY
 * no-op instance and a META codec. makeLocal reads command bytes until the input is exhausted. It
 * routes id 0 to onDone and id 1 to onError of the future registered under the decoded request id,
 * and ignores replies whose future is unknown. makeRemote builds a proxy that forwards flush to
 * the context and returns that context as its metadata context.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.futures.AFuture;

public interface GlobalRegClientApi {


	public static final GlobalRegClientApi EMPTY = new GlobalRegClientApi() { }; public static final FastMetaApi<GlobalRegClientApi, GlobalRegClientApiRemote> META = new FastMetaApi<GlobalRegClientApi, GlobalRegClientApiRemote>() {


	@Override public void makeLocal(FastFutureContext serializeContext, DataIn in, GlobalRegClientApi localApi) {
		var context = serializeContext;

		while (in.isReadable()) {

			byte commandId = in.readByte();

			switch (commandId) {

				// result of a request
				case 0: {
					var requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
					FutureRec futureRec = context.getFuture(requestId);
					if (futureRec != null)
						futureRec.onDone(in);
					break;
				}

				// error of a request
				case 1: {
					var requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
					FutureRec futureRec = context.getFuture(requestId);
					if (futureRec != null)
						futureRec.onError(in);
					break;
				}

				default:
					// An unknown id throws and abandons whatever follows it in the buffer.
					throw new IllegalArgumentException("Unknown command ID: " + commandId);
			}
		}

	}

	@Override
	public GlobalRegClientApiRemote makeRemote(FastFutureContext localApi) {
		return new GlobalRegClientApiRemote() {

			@Override
			public void flush(AFuture sendFuture) {
				localApi.flush(sendFuture);
			}
			@Override
			public FastFutureContext getFastMetaContext() {
				return localApi;
			}

		};
	}

};


}
