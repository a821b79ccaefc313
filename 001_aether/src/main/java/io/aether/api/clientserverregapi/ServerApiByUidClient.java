/*
 * Parses frames of the command stream sent to a ServerApiByUidClient, and builds the matching
 * sending proxy. makeLocal reads a command byte and then a request id, and settles the pending
 * FutureRec that the context holds for that id, as either a result or an error. makeRemote returns
 * a proxy that can only flush the context or expose it. The interface declares no calls of its
 * own, so only these two reply commands exist.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.futures.AFuture;

public interface ServerApiByUidClient {
    /**
     * A ServerApiByUidClient with no members. It needs no overrides because the interface declares
     * no abstract methods.
     */
    public static final ServerApiByUidClient EMPTY = new ServerApiByUidClient() {
    };
    public static final FastMetaApi<ServerApiByUidClient, ServerApiByUidClientRemote> META = new FastMetaApi<ServerApiByUidClient, ServerApiByUidClientRemote>() {
        @Override
        public void makeLocal(final FastFutureContext context, final DataIn in, final ServerApiByUidClient localApi) {
            // Reads frames until the input is exhausted, so one buffer can carry several responses
            // and errors in a row.
            while (in.isReadable()) {
                final byte commandId = in.readByte();
                switch (commandId) {
                    // response to a request
                    case 0: {
                        final Integer requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        // The id is looked up in the context. If no future is registered, nothing
                        // is done for that frame.
                        final FutureRec futureRec = context.getFuture(requestId);
                        if (futureRec != null) {
                            // The remaining input is passed to onDone, which reads the result
                            // payload from the same stream before the loop reads the next command
                            // byte.
                            futureRec.onDone(in);
                        }
                    }
                    break;
                    // error for a request
                    case 1: {
                        final Integer requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        final FutureRec futureRec = context.getFuture(requestId);
                        if (futureRec != null) {
                            futureRec.onError(in);
                        }
                    } break;
                    default:
                        // Any other byte ends parsing with an exception, and frames after it in
                        // the buffer are not processed.
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public ServerApiByUidClientRemote makeRemote(final FastFutureContext context) {
            return new ServerApiByUidClientRemote() {
                @Override
                public void flush(final AFuture sendFuture) {
                    // Writes queued data through the context; sendFuture is handed on to
                    // context.flush.
                    context.flush(sendFuture);
                }

                @Override
                public FastFutureContext getFastMetaContext() {
                    return context;
                }
            };
        }
    };
}
