/*
 * Wraps an encoded block of server registration API calls so it can travel as a single byte-array
 * field inside a larger message. An outgoing stream either carries bytes it was given, or keeps a
 * generator that runs at serialization time against a child context found through a factory and
 * keys, optionally converting the produced bytes. An incoming stream is built by deserialization
 * around the context it was read in, is then configured with a factory and keys or an explicit
 * context, plus an optional flush callback and converter, and accept() decodes the bytes into the
 * local API of the chosen context. META writes and reads only the byte block, and any read failure
 * becomes a connection drop.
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

public class ServerRegistrationApiStream implements ToString {
    /**
     * Encoded call bytes: set from the wire for an incoming stream, given directly for a raw
     * outgoing one, and overwritten on each serialize for a deferred outgoing one.
     */
    public byte[] data;

    /** Casts this stream to an incoming stream. */
    @SuppressWarnings("unchecked")
    public In asIn() {
        // The cast throws ClassCastException when this instance is an Out.
        return (In) this;
    }

    // --- VERSION-BASED API ---
    public static final class V0 {
        /**
         * The private constructor keeps V0 a holder of static helpers only.
         */
        private V0() {
        }

        /** Create a remote API for the current meta version. */
        public static ServerRegistrationApiRemote api(MetaContext ctx) {
            return ctx.makeRemote(ServerRegistrationApi.META);
        }

        /** Create a remote API for a specific meta version from an existing remote object. */
        public static ServerRegistrationApiRemote api(RemoteApi remote) {
            return remote.as(ServerRegistrationApi.META);
        }

        /** Switch local API to the current meta version for this context. */
        public static void switchLocalApi(MetaContext ctx, ServerRegistrationApi localApi) {
            ctx.switchLocalApi(localApi, ServerRegistrationApi.META);
        }

        /** Bind an incoming stream using the current meta version supplied by a factory/key. */
        public static In in(In in, AFunction<MetaContext, ServerRegistrationApi> factory, Object... keys) {
            // activeContext is left untouched, so if a context was already bound, accept() uses
            // that context and never calls this factory.
            in.factory = factory;
            in.keys = keys;
            in.localMeta = ServerRegistrationApi.META;
            return in;
        }

        /** Bind an incoming stream using the current meta version to an existing context. */
        public static In in(In in, MetaContext ctx) {
            // With a context bound directly, accept() skips findContext and therefore never
            // installs any flush callback set on this stream.
            in.activeContext = ctx;
            in.localMeta = ServerRegistrationApi.META;
            return in;
        }

        /**
         * Create an outgoing stream for a remote generator using the current meta version.
         * Remote call generation is deferred until the stream is serialized.
         */
        public static Out send(Consumer<ServerRegistrationApiRemote> remoteGenerator,
                               AFunction<MetaContext, ?> factory, Object... keys) {
            return Out.sendWithMeta(ServerRegistrationApi.META, remoteGenerator, factory, keys);
        }
    }

    public static final class Out extends ServerRegistrationApiStream {
        /**
         * The deferred fields below stay null for a raw-bytes stream; serialize runs generation
         * only when deferredFactory is non-null.
         */
        private java.util.function.Consumer<RemoteApi> deferredRemoteGenerator;
        private FastMetaApi<?, ? extends RemoteApi> deferredApiMeta;
        private AFunction<MetaContext, ?> deferredFactory;
        private Object[] deferredKeys;
        private BytesConverter cryptoConverter;

        private Out() {}

        /**
         * Bytes given here are written unchanged, because the converter is applied only in the
         * deferred branch of serialize.
         */
        public static Out send(byte[] rawData) {
            Out out = new Out();
            out.data = rawData;
            return out;
        }

        public static Out send(java.util.function.Consumer<ServerRegistrationApiRemote> remoteGenerator,
                               AFunction<MetaContext, ?> factory, Object... keys) {
            return sendWithMeta(ServerRegistrationApi.META, remoteGenerator, factory, keys);
        }

        private static <R extends RemoteApi> Out sendWithMeta(FastMetaApi<?, R> meta,
                java.util.function.Consumer<R> remoteGenerator,
                AFunction<MetaContext, ?> factory, Object... keys) {
            Out out = new Out();
            out.deferredApiMeta = meta;
            // The unchecked cast erases R so serialize can hand over the RemoteApi built by
            // deferredApiMeta; it holds because the generator and meta share the same R at this
            // call site.
            out.deferredRemoteGenerator = (java.util.function.Consumer<RemoteApi>) remoteGenerator;
            out.deferredFactory = factory;
            out.deferredKeys = keys;
            return out;
        }

        /**
         * Sets a converter applied to the generated bytes when the stream is serialized.
         */
        public Out convert(BytesConverter converter) {
            // Has no effect on streams created with raw bytes.
            this.cryptoConverter = converter;
            return this;
        }
    }

    public static final class In extends ServerRegistrationApiStream {
        /**
         * Context the stream was deserialized in; findContext and remoteParentApi both go through
         * it.
         */
        private MetaContext parentContext;
        /**
         * Child context whose local API receives the decoded calls; once set it is reused by every
         * later accept().
         */
        private MetaContext activeContext;
        private AFunction<MetaContext, ?> factory;
        /**
         * Meta used by accept() to decode the bytes; defaults to the current API version.
         */
        private FastMetaApi<?, ?> localMeta = ServerRegistrationApi.META;
        private Object[] keys;
        private AConsumer<MetaContext> onFlushC;
        private BytesConverter cryptoConverter;

        private In(byte[] data, MetaContext parentContext) {
            this.data = data;
            this.parentContext = parentContext;
        }

        // -- FLUSH LOGIC --

        /** Flush callback receiving the context and the non-empty remote data */
        public In onFlush(ABiConsumer<MetaContext, byte[]> c) {
            // The wrapper reads the context's queued remote data on each flush and skips the
            // callback when that array has length 0.
            this.onFlushC = cc -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) {
                    c.accept(cc, d);
                }
            };
            return this;
        }

        /**
         * Flush callback receiving the context, the non-empty remote data and the local API.
         * LT serves only as the target type for the lambda.
         */
        @SuppressWarnings("unchecked")
        public <LT extends ServerRegistrationApi> In onFlush(A3Consumer<MetaContext, byte[], LT> c) {
            this.onFlushC = cc -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) {
                    // The cast is unchecked, so a local API of another type fails only where the
                    // callback uses it as LT.
                    c.accept(cc, d, (LT) cc.getLocalApi());
                }
            };
            return this;
        }

        /** Standardized Flush Callback (API free) */
        public In onFlush(AConsumer<MetaContext> c) {
            // Unlike the other variants, this callback runs on every flush, even when no remote
            // data was queued.
            this.onFlushC = c;
            return this;
        }

        /** Simplified Flush Callback (For In Streams) allowing access to the extracted bytes block only */
        public In onFlushData(AConsumer<byte[]> c) {
            this.onFlushC = cc -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) {
                    c.accept(d);
                }
            };
            return this;
        }

        // -- END FLUSH LOGIC --

        public In keys(AFunction<MetaContext, ServerRegistrationApi> factory, Object... keys) {
            // Same binding as V0.in with a factory, but localMeta keeps its current value.
            this.factory = factory;
            this.keys = keys;
            return this;
        }

        public <RT extends RemoteApi> RT remoteParentApi(FastMetaApi<?, RT> meta) {
            // Calls made on the returned remote are queued in the parent context, not in the child
            // that handles this stream.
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
            byte[] targetData = data;
            // Conversion is applied to the original data on each call, so accept() called twice
            // converts the same input twice and data itself stays unchanged.
            if (cryptoConverter != null) {
                targetData = cryptoConverter.apply(targetData);
            }

            // The context is looked up only on the first accept(); the result is stored, so later
            // calls skip the factory and its flush wrapping.
            if (activeContext == null) {
                // Neither a bound context nor a factory leaves no way to pick a target, so
                // accept() fails here.
                if (factory == null) throw new RuntimeException("factory is null");
                AFunction<MetaContext, ?> effectiveFactory = factory;
                if (onFlushC != null) {
                    AConsumer<MetaContext> flushCallback = onFlushC;
                    // The flush callback is registered from inside the factory, so it is attached
                    // to whatever context the factory is invoked for and fires with that context.
                    effectiveFactory = ctx -> {
                        ctx.onFlush(() -> flushCallback.accept(ctx));
                        return factory.apply(ctx);
                    };
                }
                activeContext = parentContext.findContext(effectiveFactory, keys);
            }
            // makeLocal reads the (possibly converted) bytes and dispatches the calls they encode
            // to the local API held by activeContext.
            localMeta.makeLocal(activeContext, new DataInOutStatic(targetData));
        }
    }

    public static final FastMetaType<ServerRegistrationApiStream> META = new FastMetaType<ServerRegistrationApiStream>() {
        @Override
        public void serialize(MetaContext ctx, ServerRegistrationApiStream obj, DataOut out) {
            // Only a deferred Out triggers generation here; an In, or an Out built from raw bytes,
            // writes its data as it is.
            if (obj instanceof Out) {
                Out outObj = (Out) obj;
                if (outObj.deferredFactory != null) {
                    MetaContext childCtx = ctx.findContext(outObj.deferredFactory, outObj.deferredKeys);
                    // The child context stays locked while the generator queues calls and the
                    // queued bytes are drained, and is unlocked in finally even if the generator
                    // throws.
                    AutoCloseable childLock = childCtx.lock();
                    try {
                        @SuppressWarnings("rawtypes")
                        FastMetaApi api = outObj.deferredApiMeta;
                        RemoteApi remoteApi = api.makeRemote(childCtx);
                        outObj.deferredRemoteGenerator.accept(remoteApi);
                        // The bytes produced by the generator's calls on the remote become this
                        // stream's payload, replacing data on every serialize.
                        byte[] raw = childCtx.remoteDataToArray();
                        outObj.data = (outObj.cryptoConverter != null) ? outObj.cryptoConverter.apply(raw) : raw;
                    } finally {
                        // A failure to unlock is rethrown unchecked, since serialize declares no
                        // checked exceptions.
                        try { childLock.close(); } catch (Exception e) { throw new RuntimeException("Failed to unlock deferred stream context", e); }
                    }
                }
            }
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public ServerRegistrationApiStream deserialize(MetaContext ctx, DataIn in) {
            try {
                byte[] data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
                return new In(data, ctx);
            } catch (Exception e) {
                // Any failure, such as truncated input, is turned into a connection drop that
                // keeps only the original message.
                throw new SecurityConnectionDropException("Stream error: " + e.getMessage());
            }
        }
    };
}
