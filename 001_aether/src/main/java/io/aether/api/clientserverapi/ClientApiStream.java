/*
 * Carries an encoded batch of ServerApiByUid calls as a byte array nested inside messages of
 * another context. On the receiving side, META deserializes the bytes into an In bound to the
 * arriving context. The caller then names a target context, or a factory and keys, adds an
 * optional flush callback, and calls accept() to replay the bytes as local calls. On the sending
 * side, an Out either holds ready bytes or defers work until serialization. It then finds a child
 * context, runs a generator against a remote proxy and captures what the proxy buffered. V0 offers
 * shortcuts fixed to ServerApiByUid.META.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.interfaces.A3Consumer;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;

import java.util.function.Consumer;

@SuppressWarnings("ALL")
public class ClientApiStream implements ToString {

    
    
    /**
     * Payload bytes: set at deserialization for In, and for a deferred Out overwritten each time
     * META serializes it.
     */
    public byte[] data;

    /**
     * A plain cast, so calling it on an Out throws ClassCastException.
     */
    public In asIn() {
        return (ClientApiStream.In) this;
    }

    public static final class V0 {
        private V0(){}

        public static ServerApiByUidRemote api(MetaContext ctx) {
            return ctx.makeRemote(ServerApiByUid.META);
        }

        public static ServerApiByUidRemote api(RemoteApi remote) {
            return remote.as(ServerApiByUid.META);
        }

        public static void switchLocalApi(MetaContext ctx, ServerApiByUid localApi) {
            ctx.switchLocalApi(localApi, ServerApiByUid.META);
        }

        /**
         * Configures lazy context lookup for accept() and resets localMeta, overwriting any
         * earlier factory and keys.
         */
        public static In in(In in, AFunction<MetaContext, ServerApiByUid> factory, Object... keys) {
            in.factory = factory;
            in.keys = keys;
            in.localMeta = ServerApiByUid.META;
            return in;
        }

        /**
         * Binds an existing context, so accept() skips the factory lookup entirely.
         */
        public static In in(In in, MetaContext ctx) {
            in.activeContext = ctx;
            in.localMeta = ServerApiByUid.META;
            return in;
        }

        public static Out send(Consumer<ServerApiByUidRemote> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
            return Out.sendWithMeta(ServerApiByUid.META, remoteGenerator, factory, keys);
        }
    }

    


    public static final class In extends ClientApiStream {
        /**
         * The context the stream arrived on; used as the scope for findContext and
         * remoteParentApi.
         */
        private MetaContext parentContext;
        /**
         * Once non-null, accept() uses it directly, and factory, keys and the flush callback are
         * ignored.
         */
        private MetaContext activeContext;
        private AFunction<MetaContext, ?> factory;
        private FastMetaApi<?, ?> localMeta = ServerApiByUid.META;
        private Object[] keys;
        private AConsumer<MetaContext> onFlushC;
        private In(byte[] data, MetaContext parentContext) {
            this.data = data;
            this.parentContext = parentContext;
        }

        /**
         * Each onFlush variant replaces the previous callback; only one is kept.
         */
        public In onFlush(ABiConsumer<MetaContext, byte[]> c) {
            this.onFlushC = cc -> {
                var d = cc.remoteDataToArray();
                if(d.length > 0) c.accept(cc, d);
            };
            return this;
        }

        /**
         * The cast to LT is unchecked, so a mismatched local API surfaces as ClassCastException
         * inside the caller's consumer.
         */
        @SuppressWarnings("unchecked")
        public <LT extends ServerApiByUid> In onFlush(A3Consumer<MetaContext, byte[], LT> c) {
            this.onFlushC = cc -> {
                var d = cc.remoteDataToArray();
                if(d.length > 0) c.accept(cc, d, (LT)cc.getLocalApi());
            };
            return this;
        }

        /**
         * Unlike the other variants, this one is called even when no remote data was buffered.
         */
        public In onFlush(AConsumer<MetaContext> c) {
            this.onFlushC = c;
            return this;
        }

        public In onFlushData(AConsumer<byte[]> c) {
            this.onFlushC = cc -> {
                var d = cc.remoteDataToArray();
                if(d.length > 0)
                    c.accept(d);
            };
            return this;
        }

        public In keys(AFunction<MetaContext, ServerApiByUid> factory, Object... keys) {
            this.factory = factory;
            this.keys = keys;
            return this;
        }


        public <RT extends RemoteApi> RT remoteParentApi(FastMetaApi<?, RT> meta) {
            return parentContext.makeRemote(meta);
        }

        public In ctx(MetaContext c) {
            activeContext = c;
            return this;
        }


        /**
         * Either uses the bound context or resolves one from parentContext, then decodes the
         * payload as calls on localMeta's local API.
         */
        public void accept() {
            final byte[] targetData = (byte[])data;
            if(activeContext == null) {
                // Without a bound context, a factory is required; keys may be null.
                if (factory == null) throw new RuntimeException("factory is null");
                AFunction<MetaContext, ?> effectiveFactory = factory;

                if (onFlushC != null) {
                    AConsumer<MetaContext> flushCallback = onFlushC;
                    // The flush hook is attached inside the factory, so it is registered only when
                    // findContext actually invokes the factory for this context.
                    effectiveFactory = ctx -> {
                        ctx.onFlush(() -> flushCallback.accept(ctx));
                        return factory.apply(ctx);
                    };
                }
                // The result is stored, so a second accept() replays into the same context without
                // another lookup.
                activeContext = parentContext.findContext(effectiveFactory, keys);
            }
            localMeta.makeLocal(activeContext, new DataInOutStatic(targetData));
        }
    }





    public static final class Out extends ClientApiStream {

        private Consumer<RemoteApi> deferredRemoteGenerator;
        private FastMetaApi<?, ? extends RemoteApi> deferredApiMeta;
        private AFunction<MetaContext, ?> deferredFactory;
        private Object[] deferredKeys;

        private Out() {}

        /**
         * No deferred factory is set, so serialize writes these bytes unchanged.
         */
        public static Out send(byte[] rawData) {
            Out out = new Out();
            out.data = rawData;
            return out;
        }

        public static Out send(Consumer<ServerApiByUidRemote> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
            return sendWithMeta(ServerApiByUid.META, remoteGenerator, factory, keys);
        }

        /**
         * The erased cast is sound because serialize passes the generator only a remote built from
         * this same meta.
         */
        private static <R extends RemoteApi> Out sendWithMeta(FastMetaApi<?, R> meta, Consumer<R> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
            Out out = new Out();
            out.deferredApiMeta = meta;
            @SuppressWarnings("unchecked")
            Consumer<RemoteApi> erasedGenerator = (Consumer<RemoteApi>) remoteGenerator;
            out.deferredRemoteGenerator = erasedGenerator;
            out.deferredFactory = factory;
            out.deferredKeys = keys;
            return out;
        }
    }






    


    public static final FastMetaType<ClientApiStream> META = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, ClientApiStream obj, DataOut out) {
            // In instances and raw Out instances skip this block and write their current data.
            if (obj instanceof Out) {
                Out outObj = (Out) obj;
                if (outObj.deferredFactory != null) {
                    // Render the deferred remote calls in the child context and take its buffered bytes
                    MetaContext childCtx = ctx.findContext(outObj.deferredFactory, outObj.deferredKeys);
                    // The lock is held from proxy creation until the buffer is drained.
                    var childLock = childCtx.lock();
                    try {
                        RemoteApi remoteApi = outObj.deferredApiMeta.makeRemote(childCtx);
                        outObj.deferredRemoteGenerator.accept(remoteApi);

                        // deferredFactory stays set, so serializing the same Out again regenerates
                        // the bytes from scratch.
                        outObj.data = childCtx.remoteDataToArray();
                    } finally {
                        try {
                            childLock.close();
                        } catch (Exception e) {
                            // An unlock failure is rethrown unchecked; if the try block already
                            // threw, this replaces that exception.
                            throw new RuntimeException("Failed to unlock deferred stream context", e);
                        }
                    }
                }
            }
            // Uses the same byte-array encoding that deserialize reads back.
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public ClientApiStream deserialize(MetaContext ctx, DataIn in) {
            try {
                byte[] data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
                return new In(data, ctx);
            } catch (Exception e) {
                // Any read failure drops the connection; only the message is kept, not the
                // original cause.
                throw new SecurityConnectionDropException("Stream error: " + e.getMessage());
            }
        }
    };
}
