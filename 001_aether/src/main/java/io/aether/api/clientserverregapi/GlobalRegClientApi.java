/*
 * Decodes a batch of replies arriving for this side's earlier calls; the interface itself declares
 * no methods. `META.makeLocal` reads command bytes until the input runs out. A 0 passes the rest
 * of the reply to the future found under the next request ID as a success, and a 1 passes it as an
 * error. `makeRemote` wraps a context in a proxy offering only flush and context access.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.futures.AFuture;

public interface GlobalRegClientApi {
    /**
     * Empty implementation usable as a placeholder local API, since `makeLocal` never calls into
     * it.
     */
    public static final GlobalRegClientApi EMPTY = new GlobalRegClientApi() {
    };
    public static final FastMetaApi<GlobalRegClientApi, GlobalRegClientApiRemote> META = new FastMetaApi<GlobalRegClientApi, GlobalRegClientApiRemote>() {

        @Override
        public void makeLocal(FastFutureContext serializeContext, DataIn in, GlobalRegClientApi localApi) {
            // Several replies can be packed into one buffer; each iteration handles exactly one
            // command.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    case 0: {
                        // The request ID is decoded with the shared `META_REQUEST_ID` format and
                        // matched against futures held by `serializeContext`.
                        final Integer requestId = FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                        final FutureRec futureRec = serializeContext.getFuture(requestId);
                        // An unknown request ID is skipped without error.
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
                        // Command IDs other than 0 and 1 stop processing; earlier replies in the
                        // same buffer have already been delivered.
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public GlobalRegClientApiRemote makeRemote(FastFutureContext context) {
            // Holds no state of its own; flushing goes straight to the context it was built from.
            return new GlobalRegClientApiRemote() {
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
