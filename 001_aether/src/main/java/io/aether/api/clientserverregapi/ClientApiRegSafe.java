/*
 * Decodes a batch of replies to calls this side has made and has no calls of its own. The
 * interface declares no methods, so `META.makeLocal` never invokes the local API. Instead it reads
 * command bytes until the input is exhausted. Command 0 completes the pending future registered
 * under the following request ID, and command 1 fails it. `makeRemote` gives a proxy that can only
 * flush the shared context or hand it back.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.futures.AFuture;

public interface ClientApiRegSafe {
    /**
     * A no-op implementation. With no interface methods to override, it can be passed wherever a
     * local API is required.
     */
    public static final ClientApiRegSafe EMPTY = new ClientApiRegSafe() {
    };
    public static final FastMetaApi<ClientApiRegSafe, ClientApiRegSafeRemote> META = new FastMetaApi<ClientApiRegSafe, ClientApiRegSafeRemote>() {

        @Override
        public void makeLocal(FastFutureContext serializeContext, DataIn in, ClientApiRegSafe localApi) {
            // Each pass consumes one command byte, a request ID and whatever the future record
            // reads from `in`, so several replies can share one buffer.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    case 0: {
                        final Integer requestId = FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                        // A missing record for the ID is silently ignored rather than treated as
                        // an error.
                        final FutureRec futureRec = serializeContext.getFuture(requestId);
                        if (futureRec != null) {
                            futureRec.onDone(in);
                        }
                        continue;
                    }
                    case 1: {
                        final Integer requestId = FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                        final FutureRec futureRec = serializeContext.getFuture(requestId);
                        if (futureRec != null) {
                            futureRec.onError(in);
                        }
                        continue;
                    }
                    default:
                        // Any byte other than 0 or 1 aborts the rest of the batch. Replies already
                        // dispatched earlier in the same loop stay applied; for input [0, id,
                        // payload, 7], the first future completes before the exception.
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public ClientApiRegSafeRemote makeRemote(FastFutureContext context) {
            // The proxy exposes no call methods; its only job is to flush the context or return
            // it.
            return new ClientApiRegSafeRemote() {
                @Override
                public void flush(AFuture sendFuture) {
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
