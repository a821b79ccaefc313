/*
 * Declares a client-side API with no commands of its own, together with a no-op EMPTY instance and
 * a META codec that binds it to the wire. On receipt, makeLocal walks the input one command at a
 * time. It treats only ids 0 and 1 as replies, which complete or fail a future registered in the
 * shared context. makeRemote returns a proxy whose flush and context accessor delegate to that
 * same context.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.futures.AFuture;

public interface ClientApiRegSafe {

	public static final ClientApiRegSafe EMPTY = new ClientApiRegSafe() {}; public static final FastMetaApi<ClientApiRegSafe, ClientApiRegSafeRemote> META = new FastMetaApi<ClientApiRegSafe, ClientApiRegSafeRemote>() {

	
	@Override public void makeLocal(FastFutureContext serializeContext, DataIn in, ClientApiRegSafe localApi) {
		var context = serializeContext;
		
		while(in.isReadable()) {
			
			byte commandId = in.readByte();
			
			switch(commandId) {
				
				// result of a request
				case 0: {
					var requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
					FutureRec futureRec = context.getFuture(requestId);
					if(futureRec != null)
						futureRec.onDone(in);
					break;
				}
				
				// error of a request
				case 1: {
					var requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
					FutureRec futureRec = context.getFuture(requestId);
					if(futureRec != null)
						futureRec.onError(in);
					break;
				}
				
				// Any other byte throws, so commands after an unknown id in the same buffer are
				// never dispatched.
				default: throw new IllegalArgumentException("Unknown command ID: " + commandId);
			}
		}
		
	}
	
	@Override public ClientApiRegSafeRemote makeRemote(FastFutureContext localApi) {
		return new ClientApiRegSafeRemote() {
			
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
