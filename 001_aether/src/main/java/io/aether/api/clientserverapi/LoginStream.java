/*
 * The same byte-array carrier, but for AuthorizedApi calls: a received In decodes its bytes as
 * AuthorizedApi calls on a child context. Out carries raw bytes, or it builds its payload at
 * serialization by recording AuthorizedApi calls on a child context, whose local side is the
 * ClientApiSafe built by the given factory. Before accept, a received In must be given a factory
 * and keys, or a context. remoteApi reaches the same child context's ClientApiSafe remote without
 * decoding anything. accept and remoteApi share the lookup and the flush hook through
 * flushHookedFactory.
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

public class LoginStream implements ToString {
    public byte[] data;

    /**
     * Valid only on an instance produced by deserialization; on an Out the cast throws
     * ClassCastException.
     */
    public In asIn() {
        return (In) this;
    }

    /**
     * Static helpers for a context whose local side is AuthorizedApi and whose remote side is
     * ClientApiSafe.
     */
    public static final class V0 {
        private V0() {}

        public static AuthorizedApiRemote api(MetaContext ctx) {
            return ctx.makeRemote(AuthorizedApi.META);
        }

        public static AuthorizedApiRemote api(RemoteApi remote) {
            return remote.as(AuthorizedApi.META);
        }

        public static ClientApiSafeRemote remoteApi(MetaContext ctx) {
            return ctx.makeRemote(ClientApiSafe.META);
        }

        public static ClientApiSafeRemote remoteApi(RemoteApi remote) {
            return remote.as(ClientApiSafe.META);
        }

        public static void switchLocalApi(MetaContext ctx, AuthorizedApi localApi) {
            ctx.switchLocalApi(localApi, AuthorizedApi.META);
        }

        /**
         * Builds the AuthorizedApi from ctx's ClientApiSafe remote, installs it as ctx's local API
         * and returns it so the caller can keep a reference.
         */
        public static AuthorizedApi switchLocalApi(
                MetaContext ctx,
                AFunction<ClientApiSafeRemote, AuthorizedApi> factory
        ) {
            var localApi = factory.apply(ctx.makeRemote(ClientApiSafe.META));
            ctx.switchLocalApi(localApi, AuthorizedApi.META);
            return localApi;
        }

        public static In in(In in, AFunction<ClientApiSafeRemote, AuthorizedApi> factory, Object... keys) {
            // The given factory takes a remote, not a context, so it is adapted here. Each context
            // the lookup builds with it gets an AuthorizedApi made from that context's own
            // ClientApiSafe remote.
            in.factory = ctx -> factory.apply(ctx.makeRemote(ClientApiSafe.META));
            in.keys = keys;
            in.localMeta = AuthorizedApi.META;
            return in;
        }

        public static In in(In in, MetaContext ctx) {
            in.activeContext = ctx;
            in.localMeta = AuthorizedApi.META;
            return in;
        }

        public static Out send(
                Consumer<AuthorizedApiRemote> remoteGenerator,
                AFunction<MetaContext, ClientApiSafe> factory,
                Object... keys
        ) {
            return Out.sendWithMeta(AuthorizedApi.META, remoteGenerator, factory, keys);
        }
    }

    public static final class In extends LoginStream {
        /**
         * The context the stream was read from; child contexts are looked up under it, and
         * remoteParentApi and onFlushToRemote make remotes on it.
         */
        private MetaContext parentContext;
        /**
         * Once bound, by ctx, V0.in or the first accept, later accept calls reuse it and skip the
         * lookup.
         */
        private MetaContext activeContext;
        private AFunction<MetaContext, ?> factory;
        private FastMetaApi<?, ?> localMeta = AuthorizedApi.META;
        private Object[] keys;
        private AConsumer<MetaContext> onFlushC;
        private BytesConverter cryptoConverter;

        private In(byte[] data, MetaContext parentContext) {
            this.data = data;
            this.parentContext = parentContext;
        }

        /**
         * Each hook setter replaces any earlier hook, so only the last one applies. Wrapped
         * variants skip flushes where the remote data is an empty array, while the plain AConsumer
         * variant runs on every flush.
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

        public <LT extends AuthorizedApi> In onFlush(A3Consumer<MetaContext, byte[], LT> c) {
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

        /**
         * Unlike the other hooks, the remote passed to c is made on parentContext, the outer
         * context, and not on the child context that flushed the data.
         */
        public <RT extends RemoteApi> In onFlushToRemote(FastMetaApi<?, RT> meta, ABiConsumer<byte[], RT> c) {
            onFlushC = cc -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) {
                    c.accept(d, parentContext.makeRemote(meta));
                }
            };
            return this;
        }

        public In keys(AFunction<MetaContext, AuthorizedApi> factory, Object... keys) {
            this.factory = factory;
            this.keys = keys;
            return this;
        }

        /**
         * Looks up the child context with the flush hook attached, as accept does, and ignores any
         * context set through ctx. Throws if only a context was bound.
         */
        public ClientApiSafeRemote remoteApi() {
            // The context found is kept in a local variable and not stored in activeContext, so a
            // later accept still does its own lookup.
            if (factory == null) {
                throw new IllegalStateException("factory is not set");
            }
            var activeContext = this.parentContext.findContext(
                    flushHookedFactory(),
                    keys
            );
            return activeContext.makeRemote(ClientApiSafe.META);
        }

        /**
         * A new wrapper is built on each call and captures the hook current at that moment.
         * Without a hook the factory is returned unchanged, and with one the hook is registered
         * only on contexts the lookup actually builds through the factory.
         */
        private AFunction<MetaContext, ?> flushHookedFactory() {
            AFunction<MetaContext, ?> effectiveFactory = this.factory;
            if (this.onFlushC != null) {
                var flushCallback = this.onFlushC;
                effectiveFactory = ctx -> {
                    ctx.onFlush(() -> flushCallback.accept(ctx));
                    return this.factory.apply(ctx);
                };
            }
            return effectiveFactory;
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

        public void accept() {
            var targetData = this.data;
            if (cryptoConverter != null) {
                // The converted array stays local while data keeps the received bytes, so a
                // repeated accept converts the original bytes again.
                targetData = cryptoConverter.apply(targetData);
            }
            // A context set through ctx or V0.in bypasses the lookup, and factory and keys are
            // then ignored.
            if (this.activeContext == null) {
                if (this.factory == null) {
                    throw new RuntimeException("factory is null");
                }
                this.activeContext = this.parentContext.findContext(
                        flushHookedFactory(),
                        this.keys
                );
            }
            var in = new DataInOutStatic(targetData);
            // localMeta decides how the bytes are read: AuthorizedApi.META by default and after
            // either V0.in.
            localMeta.makeLocal(this.activeContext, in);
        }
    }

    public static final class Out extends LoginStream {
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
         * Raw bytes are written as given; convert has no effect here because the converter is
         * applied only while serialize generates a payload.
         */
        public static Out send(byte[] rawData) {
            var out = new Out();
            out.data = rawData;
            return out;
        }

        /**
         * The factory returns a ClientApiSafe because it builds the child context's local side,
         * while the generator records calls on that context's AuthorizedApi remote.
         */
        public static Out send(
                Consumer<AuthorizedApiRemote> remoteGenerator,
                AFunction<MetaContext, ClientApiSafe> factory,
                Object... keys
        ) {
            return sendWithMeta(AuthorizedApi.META, remoteGenerator, factory, keys);
        }

        private static <R extends RemoteApi> Out sendWithMeta(
                FastMetaApi<?, R> meta,
                Consumer<R> remoteGenerator,
                AFunction<MetaContext, ?> factory,
                Object... keys
        ) {
            var out = new Out();
            out.deferredApiMeta = meta;
            // The unchecked cast holds because serialize passes the generator only a remote made
            // from the same meta.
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

    public static final FastMetaType<LoginStream> META = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, LoginStream obj, DataOut out) {
            if (obj instanceof Out) {
                var outObj = (Out) obj;
                // Generation runs on every serialization: the generator runs again and data is
                // replaced each time.
                if (outObj.deferredFactory != null) {
                    var childCtx = ctx.findContext(outObj.deferredFactory, outObj.deferredKeys);
                    // The child context stays locked while the calls are recorded and read out,
                    // and it is unlocked in finally even if the generator throws.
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
                            throw new RuntimeException("Failed to unlock deferred stream context", error);
                        }
                    }
                }
            }
            // Only the byte array is written, so the receiver must know from context that it holds
            // AuthorizedApi calls.
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public LoginStream deserialize(MetaContext ctx, DataIn in) {
            try {
                var data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
                // The In keeps ctx as its parent context; nothing is decoded until the caller
                // configures it and calls accept.
                return new In(data, ctx);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Stream error: " + e.getMessage());
            }
        }
    };
}
