/*
 * Defines an API with no commands of its own, whose encoded form ClientInteractionClientStream
 * carries. Its decoder handles only reply frames: id 0 completes and id 1 fails a future the
 * context registered under a request id, and any other id throws. The remote proxy offers only
 * flush and access to its context. EMPTY is an implementation with no behaviour, usable wherever a
 * receiver is needed.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.futures.AFuture;

@SuppressWarnings({"unused", "unchecked"})
public interface ServerApiByUidClient {
    FastMetaApi<ServerApiByUidClient, ServerApiByUidClientRemote> META = new FastMetaApi<ServerApiByUidClient, ServerApiByUidClientRemote>() {
        @Override
        public void makeLocal(final FastFutureContext context, DataIn in, ServerApiByUidClient localApi) {
            // The loop reads one-byte ids until the buffer is exhausted; replies processed before
            // a bad id stay processed.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    case 0: { // return success
                        // The record reads its own reply body from the stream; a request id with
                        // no record leaves the reply unhandled.
                        Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if (futureRec != null) futureRec.onDone(in);
                        break;
                    }
                    case 1: { // return error
                        Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if (futureRec != null) futureRec.onError(in);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public ServerApiByUidClientRemote makeRemote(final FastFutureContext context) {
            // The interface declares no methods, so the proxy has nothing to encode beyond flush
            // and context access.
            return new ServerApiByUidClientRemote() {

                public void flush(AFuture sendFuture) {
                    context.flush(sendFuture);
                }

                public FastFutureContext getFastMetaContext() {
                    return context;
                }
            };
        }
    };

    // A receiver with no behaviour, for decoding when there is no real implementation to supply.
    ServerApiByUidClient EMPTY = new ServerApiByUidClient() {
    };
}
