/*
 * Defines a three-command API together with its wire codec. META.makeLocal loops while input
 * remains: it reads a command byte (3, 4 or 5), decodes the argument, wraps it in the matching
 * Arguments object, and calls the local API between the invokeLocalMethodBefore and
 * invokeLocalMethodAfter hooks. An unknown ID drops the connection. makeRemote returns a stub that
 * writes the command byte and the argument into a buffer and passes it to sendToRemote as a
 * LazyPacket. Each plain method has a default overload that takes its Arguments object; the
 * dispatcher calls that overload.
 */
package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;

public interface SyncMapInternalApi {
	FastMetaApi<SyncMapInternalApi, SyncMapInternalApiRemote> META = new FastMetaApi<SyncMapInternalApi, SyncMapInternalApiRemote>() {
		@Override
		public void makeLocal(final MetaContext ctx, final DataIn in) {
			// The context must already hold a SyncMapInternalApi as its local API, otherwise the
			// cast fails before any command is read.
			SyncMapInternalApi localApi = (SyncMapInternalApi) ctx.getLocalApi();
			while (in.isReadable()) {
				byte commandId = in.readByte();
				switch (commandId) {
					case 3: {
						SyncPut data = SyncPut.META.deserialize(ctx, in);
						SyncMapInternalApiPutRemoteArguments arguments = new SyncMapInternalApiPutRemoteArguments(data);
						final String[] argsNames = new String[]{"data"};
						final Object[] argsValues = new Object[]{data};
						ctx.invokeLocalMethodBefore("putRemote", argsNames, argsValues);
						localApi.putRemote(arguments);
						ctx.invokeLocalMethodAfter("putRemote", null /*java has no void*/, argsNames, argsValues);
						break;
					}
					case 4: {
						SyncRequest data = SyncRequest.META.deserialize(ctx, in);
						SyncMapInternalApiSyncRequestArguments arguments = new SyncMapInternalApiSyncRequestArguments(data);
						final String[] argsNames = new String[]{"data"};
						final Object[] argsValues = new Object[]{data};
						ctx.invokeLocalMethodBefore("syncRequest", argsNames, argsValues);
						localApi.syncRequest(arguments);
						ctx.invokeLocalMethodAfter("syncRequest", null /*java has no void*/, argsNames, argsValues);
						break;
					}
					case 5: {
						int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
						// The length is checked against the bytes still readable before
						// allocating; for example, a size of 100 with 10 bytes left drops the
						// connection.
						if (arraySize < 0 || arraySize > in.getSizeForRead()) {
							throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
						}
						byte[] key = new byte[arraySize];
						in.read(key);
						SyncMapInternalApiRequestEntryArguments arguments = new SyncMapInternalApiRequestEntryArguments(key);
						final String[] argsNames = new String[]{"key"};
						final Object[] argsValues = new Object[]{(Object) key};
						ctx.invokeLocalMethodBefore("requestEntry", argsNames, argsValues);
						localApi.requestEntry(arguments);
						ctx.invokeLocalMethodAfter("requestEntry", null /*java has no void*/, argsNames, argsValues);
						break;
					}
					default: {
						throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
					}
				}
				// A switch requested during the call takes effect after that command. Any bytes
				// still unread belong to the new API, so they are decoded with its meta and this
				// loop stops.
				FastMetaApi<?, ?> switchedMeta = ctx.applyLocalApiSwitch();
				if (switchedMeta != null) {
					if (in.isReadable()) {
						switchedMeta.makeLocal(ctx, in);
					}
					return;
				}
			}
		}

		@Override
		public SyncMapInternalApiRemote makeRemote(MetaContext ctx) {
			return new SyncMapInternalApiRemote() {
				@Override
				public MetaContext getFastMetaContext() {
					return ctx;
				}

				@Override
				public void putRemote(final SyncPut data) {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte((byte) 3);
					final String[] argsNames = new String[]{"data"};
					final Object[] argsValues = new Object[]{data};
					// On the sending side only the after-hook runs, and it runs before the
					// argument is serialized and queued.
					ctx.invokeRemoteMethodAfter("putRemote", null /*java has no void*/, argsNames, argsValues);
					SyncPut.META.serialize(ctx, data, (DataOut) dataOut);
					// The packet reports its size as the buffer's readable bytes and copies the
					// buffer out when it is written.
					ctx.sendToRemote(new LazyPacket() {
						@Override
						public int size() {
							return dataOut.getSizeForRead();
						}

						@Override
						public void serialize(final DataOut out) {
							out.write((DataIn) dataOut);
						}
					});
				}

				@Override
				public void syncRequest(final SyncRequest data) {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte((byte) 4);
					final String[] argsNames = new String[]{"data"};
					final Object[] argsValues = new Object[]{data};
					ctx.invokeRemoteMethodAfter("syncRequest", null /*java has no void*/, argsNames, argsValues);
					SyncRequest.META.serialize(ctx, data, (DataOut) dataOut);
					ctx.sendToRemote(new LazyPacket() {
						@Override
						public int size() {
							return dataOut.getSizeForRead();
						}

						@Override
						public void serialize(final DataOut out) {
							out.write((DataIn) dataOut);
						}
					});
				}

				@Override
				public void requestEntry(final byte[] key) {
					DataInOut dataOut = new DataInOut();
					dataOut.writeByte((byte) 5);
					final String[] argsNames = new String[]{"key"};
					final Object[] argsValues = new Object[]{(Object) key};
					ctx.invokeRemoteMethodAfter("requestEntry", null /*java has no void*/, argsNames, argsValues);
					// The layout is a packed length followed by the raw bytes, the same layout
					// that case 5 and RequestEntryArguments.META_BODY read back.
					SerializerPackNumber.INSTANCE.put(dataOut, key.length);
					dataOut.write(key);
					ctx.sendToRemote(new LazyPacket() {
						@Override
						public int size() {
							return dataOut.getSizeForRead();
						}

						@Override
						public void serialize(final DataOut out) {
							out.write((DataIn) dataOut);
						}
					});
				}
			};
		}

		@Override
		public boolean isValidCommand(int commandId) {
			// Accepts exactly the IDs that makeLocal dispatches.
			switch (commandId) {
				case 3:
				case 4:
				case 5:
					return true;
				default:
					return false;
			}
		}
	};

	void putRemote(SyncPut data);

	/**
	 * makeLocal calls this overload; it unwraps the argument and calls the plain method.
	 */
	default void putRemote(SyncMapInternalApiPutRemoteArguments arguments) {
		putRemote(arguments.getData());
	}

	void syncRequest(SyncRequest data);

	default void syncRequest(SyncMapInternalApiSyncRequestArguments arguments) {
		syncRequest(arguments.getData());
	}

	void requestEntry(byte[] key);

	default void requestEntry(SyncMapInternalApiRequestEntryArguments arguments) {
		requestEntry(arguments.getKey());
	}

}
