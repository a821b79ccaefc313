/*
 * Carries a set of per-uid server operations (balance, parent, beneficiary, block state, times,
 * access groups) as asynchronous remote calls over a byte stream. Each request is framed as a
 * command byte, an int request id and then the arguments; the caller registers a future under that
 * id, and the serving side answers through sendResultToRemote or sendErrorToRemote with the same
 * id. makeLocal decodes incoming frames and runs them against a local implementation, while
 * makeRemote builds a proxy that encodes calls and turns replies into futures. Both directions
 * share one FastFutureContext, which holds the request-id table and does the sending.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.Cloud;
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

import java.util.Date;
import java.util.UUID;

public interface ServerApiByUid {
	/**
	 * The codec object has no fields of its own; all per-connection state lives in the
	 * FastFutureContext passed to each method, so the single shared instance does not tie itself
	 * to any one connection.
	 */
	FastMetaApi<ServerApiByUid, ServerApiByUidRemote> META = new FastMetaApi<ServerApiByUid, ServerApiByUidRemote>() {

			// Decodes every frame in the buffer and, for each request, calls the matching method
			// on api and arranges for the result or error to be sent back under the caller's
			// request id.
			@Override
			public void makeLocal(FastFutureContext context, DataIn mutableDataIn, ServerApiByUid api) {
				// The buffer may hold several frames back to back; each pass consumes one frame,
				// so every case must read exactly the bytes its frame carries, or the following
				// frames are read from the wrong position.
				while (mutableDataIn.isReadable()) {
					byte parserCmd = mutableDataIn.readByte();
					switch (parserCmd) {
						case 0 /* Returns */: {
				// A success reply carries the request id and then the result bytes; the FutureRec
				// registered by the proxy method reads the result from this same stream.
				Integer futureId = FastMeta.META_REQUEST_ID.deserialize(context, mutableDataIn);
				FutureRec future = context.getFuture(futureId);
				// When no future is registered under the id, neither callback is called.
				if (future != null)
					future.onDone(mutableDataIn);
				continue;
			}
						// Error replies are routed by id the same way; the proxy's onError ignores
						// the stream and fails the caller's future with a generic AetherException.
						case 1 /* Throws */: {
				Integer futureId = FastMeta.META_REQUEST_ID.deserialize(context, mutableDataIn);
				FutureRec future = context.getFuture(futureId);
				if (future != null)
					future.onError(mutableDataIn);
				continue;
			}
						case 3: {
				// Request frames carry the id as a plain int right after the command byte,
				// matching the writeInt in each proxy method.
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				// The before and after hooks take argument names and values as parallel arrays;
				// both are empty here because getBalance has no parameters.
				context.invokeLocalMethodBefore("getBalance", argsNames, argsValues);
				// Every request case follows the same order: before hook, local future
				// registration, the api call, then the after hook with the returned future.
				context.regLocalFuture();
				ARFuture<Long> res = api.getBalance();
				context.invokeLocalMethodAfter("getBalance", res, argsNames, argsValues);
				// A reply is sent when the future completes, a value or an error, and it is echoed
				// under the caller's request id. The value is written as 8 bytes.
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				out.writeLong(returnedVal);
				context.sendResultToRemote(futureId, out.toArray());
				});	
				// An error reply carries only the request id, with no exception detail, so the
				// caller cannot tell one cause from another.
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 4: {
				int futureId = mutableDataIn.readInt();
				// The uid is read after the request id because setParent's proxy writes it in that
				// order.
				UUID uid = FastMeta.META_UUID.deserialize(context, mutableDataIn);
				String[] argsNames = {"uid"};
				Object[] argsValues = {uid};
				context.invokeLocalMethodBefore("setParent", argsNames, argsValues);
				context.regLocalFuture();
				AFuture res = api.setParent(uid);
				context.invokeLocalMethodAfter("setParent", res, argsNames, argsValues);
				// A void future replies with the request id alone; the caller's onDone reads
				// nothing further and just completes.
				res.to(() -> {
				DataInOut out = new DataInOut();
				context.sendResultToRemote(futureId);
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 5: {
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				context.invokeLocalMethodBefore("block", argsNames, argsValues);
				context.regLocalFuture();
				AFuture res = api.block();
				context.invokeLocalMethodAfter("block", res, argsNames, argsValues);
				res.to(() -> {
				DataInOut out = new DataInOut();
				context.sendResultToRemote(futureId);
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 6: {
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				context.invokeLocalMethodBefore("getPosition", argsNames, argsValues);
				context.regLocalFuture();
				ARFuture<Cloud> res = api.getPosition();
				context.invokeLocalMethodAfter("getPosition", res, argsNames, argsValues);
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				// The Cloud value is written with the same Cloud.META that getPosition's proxy
				// uses to read it.
				Cloud.META.serialize(context, returnedVal, out);
				context.sendResultToRemote(futureId, out.toArray());
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 7: {
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				context.invokeLocalMethodBefore("getParent", argsNames, argsValues);
				context.regLocalFuture();
				ARFuture<UUID> res = api.getParent();
				context.invokeLocalMethodAfter("getParent", res, argsNames, argsValues);
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				// Written with META_UUID, the codec getParent's proxy decodes with.
				FastMeta.META_UUID.serialize(context, returnedVal, out);
				context.sendResultToRemote(futureId, out.toArray());
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 8: {
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				context.invokeLocalMethodBefore("getBeneficiary", argsNames, argsValues);
				context.regLocalFuture();
				ARFuture<UUID> res = api.getBeneficiary();
				context.invokeLocalMethodAfter("getBeneficiary", res, argsNames, argsValues);
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				// Same UUID encoding as getParent, read back by getBeneficiary's proxy with
				// META_UUID.
				FastMeta.META_UUID.serialize(context, returnedVal, out);
				context.sendResultToRemote(futureId, out.toArray());
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 9: {
				int futureId = mutableDataIn.readInt();
				// Read with the same META_UUID codec the setBeneficiary proxy uses to write it.
				UUID uid = FastMeta.META_UUID.deserialize(context, mutableDataIn);
				String[] argsNames = {"uid"};
				Object[] argsValues = {uid};
				context.invokeLocalMethodBefore("setBeneficiary", argsNames, argsValues);
				context.regLocalFuture();
				AFuture res = api.setBeneficiary(uid);
				context.invokeLocalMethodAfter("setBeneficiary", res, argsNames, argsValues);
				res.to(() -> {
				DataInOut out = new DataInOut();
				context.sendResultToRemote(futureId);
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 10: {
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				context.invokeLocalMethodBefore("getBlockTime", argsNames, argsValues);
				context.regLocalFuture();
				ARFuture<Date> res = api.getBlockTime();
				context.invokeLocalMethodAfter("getBlockTime", res, argsNames, argsValues);
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				// The Date is sent as its getTime() millisecond count in one long; a Date 1000 ms
				// after the epoch goes out as 1000, and the proxy rebuilds it with META_DATE.
				out.writeLong(returnedVal.getTime());
				context.sendResultToRemote(futureId, out.toArray());
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 11: {
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				context.invokeLocalMethodBefore("unblock", argsNames, argsValues);
				context.regLocalFuture();
				AFuture res = api.unblock();
				context.invokeLocalMethodAfter("unblock", res, argsNames, argsValues);
				res.to(() -> {
				DataInOut out = new DataInOut();
				context.sendResultToRemote(futureId);
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 12: {
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				context.invokeLocalMethodBefore("createTime", argsNames, argsValues);
				context.regLocalFuture();
				ARFuture<Date> res = api.createTime();
				context.invokeLocalMethodAfter("createTime", res, argsNames, argsValues);
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				// Same millisecond encoding as getBlockTime.
				out.writeLong(returnedVal.getTime());
				context.sendResultToRemote(futureId, out.toArray());
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 13: {
				int futureId = mutableDataIn.readInt();
				String[] argsNames = new String[0];
				Object[] argsValues = new Object[0];
				context.invokeLocalMethodBefore("onlineTime", argsNames, argsValues);
				context.regLocalFuture();
				ARFuture<Date> res = api.onlineTime();
				context.invokeLocalMethodAfter("onlineTime", res, argsNames, argsValues);
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				// Same millisecond encoding as getBlockTime.
				out.writeLong(returnedVal.getTime());
				context.sendResultToRemote(futureId, out.toArray());
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 14: {
				int futureId = mutableDataIn.readInt();
				// groupId is read as a long right after the request id, in the order
				// addAccessGroup's proxy writes it.
				long groupId = mutableDataIn.readLong();
				String[] argsNames = {"groupId"};
				Object[] argsValues = {groupId};
				context.invokeLocalMethodBefore("addAccessGroup", argsNames, argsValues);
				context.regLocalFuture();
				ARFuture<Boolean> res = api.addAccessGroup(groupId);
				context.invokeLocalMethodAfter("addAccessGroup", res, argsNames, argsValues);
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				// The Boolean reply is one byte: 1 for true, 0 for false.
				out.writeByte(returnedVal ? 1 : 0);
				context.sendResultToRemote(futureId, out.toArray());
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
						case 15: {
				int futureId = mutableDataIn.readInt();
				long groupId = mutableDataIn.readLong();
				String[] argsNames = {"groupId"};
				Object[] argsValues = {groupId};
				context.invokeLocalMethodBefore("removeAccessGroup", argsNames, argsValues);
				context.regLocalFuture();
				ARFuture<Boolean> res = api.removeAccessGroup(groupId);
				context.invokeLocalMethodAfter("removeAccessGroup", res, argsNames, argsValues);
				res.to(returnedVal -> {
				DataInOut out = new DataInOut();
				// Same one-byte Boolean encoding as addAccessGroup.
				out.writeByte(returnedVal ? 1 : 0);
				context.sendResultToRemote(futureId, out.toArray());
				});	
				res.onError(e -> context.sendErrorToRemote(futureId));
				continue;
			}
											// An unknown command byte throws out of the loop, so
											// frames after it in the same buffer are not
											// processed.
											default:
							throw new IllegalArgumentException("Unknown command ID: " + parserCmd);

					}
				}
			}

			// Builds a proxy bound to this context; each call encodes one request frame and
			// returns a future that completes when the reply with its id is decoded by makeLocal.
			@Override
			public ServerApiByUidRemote makeRemote(FastFutureContext context) {
				return new ServerApiByUidRemote() {
					@Override
					public void flush(AFuture sendFuture) {
						// Passes the caller's future straight to the context's flush.
						context.flush(sendFuture);
					}
					@Override
					public FastFutureContext getFastMetaContext() {
						return context;
					}
						@Override
				@Command(3)
				public ARFuture<Long> getBalance() {
					DataInOut dataOut = new DataInOut();
					// The command byte goes first and must equal the case number in makeLocal that
					// handles getBalance.
					dataOut.writeByte(3);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					// The result future is made before registration so the FutureRec below can
					// complete it from the reply.
					ARFuture<Long> result = ARFuture.make();
					// Unlike the local side, only an after hook runs here, and it runs before the
					// request is sent, with the still-pending future.
					context.invokeRemoteMethodAfter("getBalance", result, argsNames, argsValues);
					// regFuture stores the callback and returns the id that the reply will carry;
					// the id must be known before it can be written into the frame below.
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// The reply's 8-byte long is read back with META_LONG.
						result.done(FastMeta.META_LONG.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						// The error reply has no payload to read, so the failure is always the
						// same generic AetherException.
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					// The id goes after the command byte and before any arguments, which is the
					// order every request case in makeLocal reads them.
					dataOut.writeInt(requestId);
					// The frame is complete only at this point; sending before the id and
					// arguments were written would leave makeLocal reading a short frame.
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(4)
				public AFuture setParent(UUID uid) {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(4);
					String[] argsNames = {"uid"};
					Object[] argsValues = {uid};
					AFuture result = AFuture.make();
					context.invokeRemoteMethodAfter("setParent", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// Success carries no value, so the future completes without reading the
						// stream.
						result.done();
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					// The uid follows the id; makeLocal's case 4 reads it with the same META_UUID.
					FastMeta.META_UUID.serialize(context, uid, dataOut);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(5)
				public AFuture block() {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(5);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					AFuture result = AFuture.make();
					context.invokeRemoteMethodAfter("block", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						result.done();
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					// block has no arguments, so the frame is just the command byte and the
					// request id.
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(6)
				public ARFuture<Cloud> getPosition() {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(6);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					ARFuture<Cloud> result = ARFuture.make();
					context.invokeRemoteMethodAfter("getPosition", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// Decoded with Cloud.META, matching how case 6 writes the reply.
						result.done(Cloud.META.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(7)
				public ARFuture<UUID> getParent() {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(7);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					ARFuture<UUID> result = ARFuture.make();
					context.invokeRemoteMethodAfter("getParent", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// The reply holds one UUID written by case 7 with META_UUID.
						result.done(FastMeta.META_UUID.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(8)
				public ARFuture<UUID> getBeneficiary() {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(8);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					ARFuture<UUID> result = ARFuture.make();
					context.invokeRemoteMethodAfter("getBeneficiary", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// The reply holds one UUID written by case 8 with META_UUID.
						result.done(FastMeta.META_UUID.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(9)
				public AFuture setBeneficiary(UUID uid) {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(9);
					String[] argsNames = {"uid"};
					Object[] argsValues = {uid};
					AFuture result = AFuture.make();
					context.invokeRemoteMethodAfter("setBeneficiary", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						result.done();
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					// The uid follows the id, as case 9 expects.
					FastMeta.META_UUID.serialize(context, uid, dataOut);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(10)
				public ARFuture<Date> getBlockTime() {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(10);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					ARFuture<Date> result = ARFuture.make();
					context.invokeRemoteMethodAfter("getBlockTime", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// The reply is the millisecond long written by case 10, rebuilt into a
						// Date by META_DATE.
						result.done(FastMeta.META_DATE.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(11)
				public AFuture unblock() {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(11);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					AFuture result = AFuture.make();
					context.invokeRemoteMethodAfter("unblock", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// Completes with no value; case 11 sends the request id alone.
						result.done();
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(12)
				public ARFuture<Date> createTime() {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(12);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					ARFuture<Date> result = ARFuture.make();
					context.invokeRemoteMethodAfter("createTime", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// Reads the millisecond long written by case 12.
						result.done(FastMeta.META_DATE.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(13)
				public ARFuture<Date> onlineTime() {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(13);
					String[] argsNames = new String[0];
					Object[] argsValues = new Object[0];
					ARFuture<Date> result = ARFuture.make();
					context.invokeRemoteMethodAfter("onlineTime", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// Reads the millisecond long written by case 13.
						result.done(FastMeta.META_DATE.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(14)
				public ARFuture<Boolean> addAccessGroup(long groupId) {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(14);
					String[] argsNames = {"groupId"};
					Object[] argsValues = {groupId};
					ARFuture<Boolean> result = ARFuture.make();
					context.invokeRemoteMethodAfter("addAccessGroup", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// The reply is the single 1-or-0 byte written by case 14, read back with
						// META_BOOLEAN.
						result.done(FastMeta.META_BOOLEAN.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					// For addAccessGroup(42) the frame is byte 14, then the request id, then the
					// long 42; case 14 reads them back in exactly that order.
					dataOut.writeLong(groupId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
						@Override
				@Command(15)
				public ARFuture<Boolean> removeAccessGroup(long groupId) {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte(15);
					String[] argsNames = {"groupId"};
					Object[] argsValues = {groupId};
					ARFuture<Boolean> result = ARFuture.make();
					context.invokeRemoteMethodAfter("removeAccessGroup", result, argsNames, argsValues);
					int requestId = context.regFuture(new FutureRec() {
					@Override
					public void onDone(DataIn inputStream) {
						// Reads the single 1-or-0 byte written by case 15.
						result.done(FastMeta.META_BOOLEAN.deserialize(context, inputStream));
					}
					@Override
					public void onError(DataIn inputStream) {
						result.error(new AetherException("Remote call failed without a typed exception"));
					}
					});
					dataOut.writeInt(requestId);
					// Same frame layout as addAccessGroup, with command byte 15 instead of 14.
					dataOut.writeLong(groupId);
					context.sendToRemote(dataOut.toArray());
					return result;
				}
			
				};
			}
		};	@Command(3)
	ARFuture<Long> getBalance();
	
	/**
	 * Completes with no value once the parent is set; an error reaches the caller only as a
	 * generic AetherException.
	 */
	@Command(4)
	AFuture setParent(UUID uid);
	
	@Command(5)
	AFuture block();
	
	/**
	 * The result crosses the wire through Cloud.META in both directions.
	 */
	@Command(6)
	ARFuture<Cloud> getPosition();
	
	@Command(7)
	ARFuture<UUID> getParent();
	
	@Command(8)
	ARFuture<UUID> getBeneficiary();
	
	@Command(9)
	AFuture setBeneficiary(UUID uid);
	
	/**
	 * The Date is carried as a millisecond count, so precision finer than a millisecond is not
	 * kept.
	 */
	@Command(10)
	ARFuture<Date> getBlockTime();
	
	@Command(11)
	AFuture unblock();
	
	@Command(12)
	ARFuture<Date> createTime();
	
	@Command(13)
	ARFuture<Date> onlineTime();
	
	/**
	 * The Boolean answer crosses the wire as a single byte.
	 */
	@Command(14)
	ARFuture<Boolean> addAccessGroup(long groupId);
	
	@Command(15)
	ARFuture<Boolean> removeAccessGroup(long groupId);
}
