/*
 * Provides the FastMetaApi for ClientApiRegUnsafe. makeLocal reads command bytes in a loop until
 * the input is exhausted, so one buffer can settle several replies. makeRemote returns a proxy
 * whose flush and context access go straight to the given context.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.futures.AFuture;

/**
 * No commands of its own. Incoming data here only resolves replies to requests this side sent
 * earlier.
 */
public interface ClientApiRegUnsafe {

	public static final FastMetaApi<ClientApiRegUnsafe, ClientApiRegUnsafeRemote> META = new FastMetaApi<ClientApiRegUnsafe, ClientApiRegUnsafeRemote>() {

	
	@Override public void makeLocal(FastFutureContext serializeContext, DataIn in, ClientApiRegUnsafe localApi) {
		var context = serializeContext;
		
		while(in.isReadable()) {
			
			byte commandId = in.readByte();
			
			switch(commandId) {
				
				// result of a request
				case 0: {
					// The reply body follows the request id, and onDone reads it from the same
					// stream. When no future is stored under the id, onDone is not called.
					var requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
					FutureRec futureRec = context.getFuture(requestId);
					if(futureRec != null)
						futureRec.onDone(in);
					break;
				}
				
				// error of a request
				case 1: {
					// Same layout as command 0, but the body after the id is handed to onError,
					// which fails the waiting future.
					var requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
					FutureRec futureRec = context.getFuture(requestId);
					if(futureRec != null)
						futureRec.onError(in);
					break;
				}
				
				// Any other id aborts the whole read with this exception, and bytes after it are
				// left unread.
				default: throw new IllegalArgumentException("Unknown command ID: " + commandId);
			}
		}
		
	}
	
	@Override public ClientApiRegUnsafeRemote makeRemote(FastFutureContext localApi) {
		return new ClientApiRegUnsafeRemote() {
			
			@Override public void flush(AFuture sendFuture) {
				localApi.flush(sendFuture);
			}
			
			@Override public FastFutureContext getFastMetaContext() {
				return localApi;
			}
		
		};
		
	}
	
}; 

	
}
