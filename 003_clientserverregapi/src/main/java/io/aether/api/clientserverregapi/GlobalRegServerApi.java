/*
 * Defines the server side of global registration: setMasterKey, a one-way call, and finish, which
 * answers with a FinishResult. META.makeLocal decodes incoming frames, invokes the local
 * implementation and reports each call to the context's before and after hooks. makeRemote builds
 * a proxy that encodes the same calls as a command byte followed by the arguments and, for finish,
 * a request id. Replies to finish travel back as frame 0 or 1 and are routed to the future
 * registered under that id.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.Key;
import io.aether.net.fastMeta.AetherException;
import io.aether.net.fastMeta.Command;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

public interface GlobalRegServerApi {

	public static final FastMetaApi<GlobalRegServerApi, GlobalRegServerApiRemote> META = new FastMetaApi<GlobalRegServerApi, GlobalRegServerApiRemote>() {

	
	@Override public void makeLocal(FastFutureContext serializeContext, DataIn in, GlobalRegServerApi localApi) {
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
				
				case(3): {
					var key = Key.META.deserialize(context, in);
					var argsNames = new String[] { "key" };
					var argsValues = new Object[] {key };
					context.invokeLocalMethodBefore("setMasterKey", argsNames, argsValues);
					localApi.setMasterKey(key);
					context.invokeLocalMethodAfter("setMasterKey", null, argsNames, argsValues);
					break;
				}
				case(4): {
					// The request id is read as a plain int, matching the writeInt in the proxy's
					// finish.
					var requestId = in.readInt();
					var argsNames = new String[] {};
					var argsValues = new Object[] {};
					context.invokeLocalMethodBefore("finish", argsNames, argsValues);
					context.regLocalFuture();
					var result = localApi.finish();
					context.invokeLocalMethodAfter("finish", result, argsNames, argsValues);
					// The reply is encoded and sent only when the future completes, so it may
					// leave well after the loop has moved on to later commands.
					result.to(value -> {
						var data = new DataInOut();
						FinishResult.META.serialize(context, value, data);
						context.sendResultToRemote(requestId, data.toArray());
					});
					// A failure sends only the request id, with no payload.
					result.onError(e -> context.sendErrorToRemote(requestId));
					break;
				}
				
				default: throw new IllegalArgumentException("Unknown command ID: " + commandId);
			}
		}
		
	}
	
	@Override public GlobalRegServerApiRemote makeRemote(FastFutureContext localApi) {
		return new GlobalRegServerApiRemote() {
			
			@Override public void flush(AFuture sendFuture) {
				localApi.flush(sendFuture);
			}
			
			@Override public FastFutureContext getFastMetaContext() {
				return localApi;
			}
			
			
			

			@Override
			@Command(3)
			public void setMasterKey(Key key) {
				var dataOut = new DataInOut();
				dataOut.writeByte(3);
				var argsNames = new String[] { "key" };
				var argsValues = new Object[] {key };
				// The after-hook runs before the key is serialized and sent, so it sees the call
				// but not the outcome of delivery.
				localApi.invokeRemoteMethodAfter("setMasterKey", null, argsNames, argsValues);
				Key.META.serialize(localApi, key, dataOut);
				localApi.sendToRemote(dataOut.toArray());
			}

			@Override
			@Command(4)
			public ARFuture<FinishResult> finish() {
				var dataOut = new DataInOut();
				dataOut.writeByte(4);
				var argsNames = new String[] {};
				var argsValues = new Object[] {};
				var result = ARFuture.<FinishResult>make();
				localApi.invokeRemoteMethodAfter("finish", result, argsNames, argsValues);
				// The FutureRec is registered before the frame is sent, so a reply handled by
				// makeLocal's case 0 or 1 can find it by id.
				int requestId = localApi.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn in) {
						result.done(FinishResult.META.deserialize(localApi, in));
					}
					@Override
					public void onError(DataIn in) {
						// The error payload is not read, so every error frame becomes the same
						// untyped AetherException.
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
				});
				dataOut.writeInt(requestId);
				localApi.sendToRemote(dataOut.toArray());
				return result;
			}

		};
	}
	
}; 

	
	@Command(3) void setMasterKey(Key key);
	
	@Command(4) ARFuture<FinishResult> finish();
	
}
