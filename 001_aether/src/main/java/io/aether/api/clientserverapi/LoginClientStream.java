/*
 * Wraps a byte array that carries nested ClientApiSafe calls inside an outer message. On sending,
 * Out either holds ready bytes, or at serialization it records calls made on a remote proxy for a
 * child context and takes that context's pending remote data as the payload. On receiving, META
 * yields an In bound to the context it was read in. The caller sets a factory and keys or a ready
 * context, and optionally a converter and a flush hook, then calls accept, which decodes the bytes
 * as calls on the local API. Only the byte array goes on the wire, so neither the API choice nor
 * the keys travel with it.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.BytesConverter;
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

public class LoginClientStream implements ToString {
    public byte[] data;

    /**
     * Valid only on an instance produced by deserialization; on an Out the cast throws
     * ClassCastException.
     */
    public In asIn() {
        return (In) this;
    }

    /**
     * Static helpers fixed to ClientApiSafe: in preconfigures a received In, and send builds a
     * deferred Out.
     */
    public static final class V0 {
        private V0() {}

        public static ClientApiSafeRemote api(MetaContext ctx) {
            return ctx.makeRemote(ClientApiSafe.META);
        }

        public static ClientApiSafeRemote api(RemoteApi remote) {
            return remote.as(ClientApiSafe.META);
        }

        public static void switchLocalApi(MetaContext ctx, ClientApiSafe localApi) {
            ctx.switchLocalApi(localApi, ClientApiSafe.META);
        }

        /**
         * Overwrites any factory and keys already set on in, and sets localMeta to
         * ClientApiSafe.META, which In already uses by default.
         */
        public static In in(In in, AFunction<MetaContext, ClientApiSafe> factory, Object... keys) {
            in.factory = factory;
            in.keys = keys;
            in.localMeta = ClientApiSafe.META;
            return in;
        }

        public static In in(In in, MetaContext ctx) {
            in.activeContext = ctx;
            in.localMeta = ClientApiSafe.META;
            return in;
        }

        public static Out send(
                Consumer<ClientApiSafeRemote> remoteGenerator,
                AFunction<MetaContext, ?> factory,
                Object... keys
        ) {
            return Out.sendWithMeta(ClientApiSafe.META, remoteGenerator, factory, keys);
        }
    }

    public static final class In extends LoginClientStream {
        /**
         * The context the stream was read from; child contexts are looked up under it, and
         * remoteParentApi makes its remotes on it.
         */
        private MetaContext parentContext;
        /**
         * Once set, whether by ctx, V0.in or the first accept, it makes later accept calls skip
         * the lookup and reuse it.
         */
        private MetaContext activeContext;
        private AFunction<MetaContext, ?> factory;
        private FastMetaApi<?, ?> localMeta = ClientApiSafe.META;
        private Object[] keys;
        private AConsumer<MetaContext> onFlushC;
        private BytesConverter cryptoConverter;

        private In(byte[] data, MetaContext parentContext) {
            this.data = data;
            this.parentContext = parentContext;
        }

        /**
         * Each onFlush variant replaces any earlier hook, so only the last one set is used. The
         * wrapped variants skip flushes where the context's remote data is an empty array, while
         * the plain AConsumer variant runs on every flush.
         */
        public In onFlush(ABiConsumer<MetaContext, byte[]> c) {
            onFlushC = cc -> {
                var d = cc.remoteDataToArray();
                if (d.length > 0) {
                    c.accept(cc, d);
                }
            };
            return this;
        }

        public <LT extends ClientApiSafe> In onFlush(A3Consumer<MetaContext, byte[], LT> c) {
            onFlushC = cc -> {
                var d = cc.remoteDataToArray();
                if (d.length > 0) {
                    // The local API is cast unchecked to whatever LT the caller chose.
                    c.accept(cc, d, (LT) cc.getLocalApi());
                }
            };
            return this;
        }

        public In onFlush(AConsumer<MetaContext> c) {
            onFlushC = c;
            return this;
        }

        public In onFlushData(AConsumer<byte[]> c) {
            onFlushC = cc -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) {
                    c.accept(d);
                }
            };
            return this;
        }

        public In keys(AFunction<MetaContext, ClientApiSafe> factory, Object... keys) {
            this.factory = factory;
            this.keys = keys;
            return this;
        }

        public <RT extends RemoteApi> RT remoteParentApi(FastMetaApi<?, RT> meta) {
            return parentContext.makeRemote(meta);
        }

        public In convert(BytesConverter converter) {
            this.cryptoConverter = converter;
            return this;
        }

        public In ctx(MetaContext c) {
            this.activeContext = c;
            return this;
        }

        /**
         * Example: with no context bound and keys(f, k) set, accept converts the bytes if a
         * converter is set. It then asks parentContext.findContext for a context under k built by
         * f, with the flush hook, stores that context and feeds the bytes to localMeta.makeLocal
         * on it.
         */
        public void accept() {
            var targetData = this.data;
            // The converted array goes into a local variable and data keeps the received bytes, so
            // a second accept converts the original bytes again.
            if (cryptoConverter != null) {
                targetData = cryptoConverter.apply(targetData);
            }
            if (this.activeContext == null) {
                if (this.factory == null) {
                    throw new RuntimeException("factory is null");
                }
                AFunction<MetaContext, ?> effectiveFactory = this.factory;
                // The hook is registered inside the factory, so it is attached only if findContext
                // calls the factory; a context returned without calling it gets no hook.
                if (this.onFlushC != null) {
                    var flushCallback = this.onFlushC;
                    effectiveFactory = ctx -> {
                        ctx.onFlush(() -> flushCallback.accept(ctx));
                        return this.factory.apply(ctx);
                    };
                }
                this.activeContext = this.parentContext.findContext(
                        effectiveFactory,
                        this.keys
                );
            }
            var in = new DataInOutStatic(targetData);
            localMeta.makeLocal(this.activeContext, in);
        }
    }

    public static final class Out extends LoginClientStream {
        /**
         * These are set together by sendWithMeta and stay null for send(byte[]).
         */
        private Consumer<RemoteApi> deferredRemoteGenerator;
        private FastMetaApi<?, ? extends RemoteApi> deferredApiMeta;
        private AFunction<MetaContext, ?> deferredFactory;
        private Object[] deferredKeys;
        private BytesConverter cryptoConverter;

        private Out() {}

        /**
         * The bytes are written as given; convert has no effect on this path because the converter
         * is applied only when serialize generates the payload.
         */
        public static Out send(byte[] rawData) {
            var out = new Out();
            out.data = rawData;
            return out;
        }

        public static Out send(
                Consumer<ClientApiSafeRemote> remoteGenerator,
                AFunction<MetaContext, ?> factory,
                Object... keys
        ) {
            return sendWithMeta(ClientApiSafe.META, remoteGenerator, factory, keys);
        }

        private static <R extends RemoteApi> Out sendWithMeta(
                FastMetaApi<?, R> meta,
                Consumer<R> remoteGenerator,
                AFunction<MetaContext, ?> factory,
                Object... keys
        ) {
            var out = new Out();
            out.deferredApiMeta = meta;
            // The unchecked cast lets a generator typed for R be stored as Consumer<RemoteApi>.
            // The cast holds because serialize passes it only a remote made from the same meta.
            out.deferredRemoteGenerator = remote -> ((Consumer<R>) remoteGenerator).accept((R) remote);
            out.deferredFactory = factory;
            out.deferredKeys = keys;
            return out;
        }

        public Out convert(BytesConverter converter) {
            this.cryptoConverter = converter;
            return this;
        }
    }

    public static final FastMetaType<LoginClientStream> META = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, LoginClientStream obj, DataOut out) {
            if (obj instanceof Out) {
                var outObj = (Out) obj;
                // Generation runs on every serialization, so serializing one Out twice runs the
                // generator again and replaces data each time.
                if (outObj.deferredFactory != null) {
                    var childCtx = ctx.findContext(outObj.deferredFactory, outObj.deferredKeys);
                    // The child context stays locked while the calls are recorded and its remote
                    // data is read out, and it is unlocked in finally even when the generator
                    // throws.
                    AutoCloseable childLock = childCtx.lock();
                    try {
                        var remoteApi = outObj.deferredApiMeta.makeRemote(childCtx);
                        outObj.deferredRemoteGenerator.accept(remoteApi);
                        var raw = childCtx.remoteDataToArray();
                        obj.data = outObj.cryptoConverter != null ? outObj.cryptoConverter.apply(raw) : raw;
                    } finally {
                        try {
                            childLock.close();
                        } catch (Exception error) {
                            // Rethrown unchecked because serialize declares no checked exceptions.
                            throw new RuntimeException("Failed to unlock deferred stream context", error);
                        }
                    }
                }
            }
            // Only the byte array is written, for raw and generated payloads alike.
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public LoginClientStream deserialize(MetaContext ctx, DataIn in) {
            try {
                var data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
                // The In keeps ctx as its parent context; decoding waits until the caller
                // configures it and calls accept.
                return new In(data, ctx);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Stream error: " + e.getMessage());
            }
        }
    };
}
