/*
 * Wraps a nested ClientApiRegSafe call stream as a byte array so it can travel inside another
 * message. On receipt, META.deserialize returns an In bound to the decoding context. The caller
 * sets up the In with a factory and keys or a ready context, plus an optional flush callback and
 * byte converter, then calls accept to decode the bytes as local ClientApiRegSafe calls. On
 * sending, an Out either carries fixed bytes or builds them during serialization: a generator
 * issues remote calls in a locked child context and the collected bytes are written. V0 exposes
 * the same entry points already bound to ClientApiRegSafe.META.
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

public class ClientApiRegSafeStream implements ToString {

    /**
     * For an In these are the received bytes. A deferred Out leaves this null until META.serialize
     * fills it in.
     */
    public byte[] data;

    /**
     * This is a plain cast, so calling it on an Out throws ClassCastException.
     */
    public In asIn() {
        return (In) this;
    }

    public static final class V0 {
        private V0() {}
        public static ClientApiRegSafeRemote api(MetaContext ctx) { return ctx.makeRemote(ClientApiRegSafe.META); }
        public static ClientApiRegSafeRemote api(RemoteApi remote) { return remote.as(ClientApiRegSafe.META); }
        public static void switchLocalApi(MetaContext ctx, ClientApiRegSafe localApi) { ctx.switchLocalApi(localApi, ClientApiRegSafe.META); }
        /**
         * accept later passes the keys, together with the factory, to parentContext.findContext.
         * localMeta is reset to ClientApiRegSafe.META.
         */
        public static In in(In in, AFunction<MetaContext, ClientApiRegSafe> factory, Object... keys) { in.factory = factory; in.keys = keys; in.localMeta = ClientApiRegSafe.META; return in; }
        /**
         * With a preset active context, accept skips the factory lookup, so a callback set through
         * onFlush is never registered on that context.
         */
        public static In in(In in, MetaContext metaContext) { in.activeContext = metaContext; in.localMeta = ClientApiRegSafe.META; return in; }
        public static Out send(final Consumer<ClientApiRegSafeRemote> gen, final AFunction<MetaContext, ?> factory, final Object... keys) { return Out.sendWithMeta(ClientApiRegSafe.META, gen, factory, keys); }
    }
    /**
     * Only META.deserialize creates an In, and it uses the decoding context as the parent. Setters
     * return this for chaining, and each onFlush variant replaces the callback stored by the
     * previous one.
     */
    public static final class In extends ClientApiRegSafeStream {

        private MetaContext parentContext;
        private MetaContext activeContext;
        private AFunction<MetaContext, ?> factory;
        private FastMetaApi<?, ?> localMeta = ClientApiRegSafe.META;
        private Object[] keys;
        private AConsumer<MetaContext> onFlushC;
        private BytesConverter cryptoConverter;

        private In(byte[] data, MetaContext parentContext) {
            this.data = data;
            this.parentContext = parentContext;
        }

        /**
         * At flush time this reads the context's pending remote bytes and calls c only if there is
         * at least one byte, so empty flushes are skipped.
         */
        public In onFlush(final ABiConsumer<MetaContext, byte[]> c) {
            this.onFlushC = (cc) -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) c.accept(cc, d);
            };
            return this;
        }

        /**
         * Same as above, but it also passes the context's local API, cast unchecked to LT.
         */
        public <LT extends ClientApiRegSafe> In onFlush(final A3Consumer<MetaContext, byte[], LT> c) { 
            this.onFlushC = (cc) -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) c.accept(cc, d, (LT) cc.getLocalApi());
            };
            return this; 
        }
        public In onFlush(AConsumer<MetaContext> c) { this.onFlushC = c; return this; }
        public In onFlushData(final AConsumer<byte[]> c) {
            this.onFlushC = (cc) -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) c.accept(d);
            };
            return this;
        }

        public In keys(AFunction<MetaContext, ClientApiRegSafe> factory, Object... keys) {
            this.factory = factory; this.keys = keys; return this;
        }
        public <RT extends RemoteApi> RT remoteParentApi(final FastMetaApi<?, RT> meta) { return parentContext.makeRemote(meta); }
        public In convert(BytesConverter converter) { this.cryptoConverter = converter; return this; }
        public In ctx(MetaContext c) { this.activeContext = c; return this; }

        /**
         * The steps run in a fixed order: convert the bytes, find or create the child context,
         * then decode the converted payload into it. For example, with a converter set and no ctx,
         * the path is data, then converter output, then findContext(wrapped factory, keys), then
         * makeLocal.
         */
        public void accept() {
            byte[] targetData = data;
            if (cryptoConverter != null) targetData = cryptoConverter.apply(targetData);
            if (activeContext == null) {
                if (factory == null) throw new RuntimeException("factory is null");
                AFunction<MetaContext, ?> effectiveFactory = factory;
                if (onFlushC != null) {
                    final AConsumer<MetaContext> flushCallback = onFlushC;
                    // The wrapper registers the flush callback on the context the factory
                    // receives, before the factory builds the local API.
                    effectiveFactory = (ctx) -> {
                        ctx.onFlush(() -> flushCallback.accept(ctx));
                        return factory.apply(ctx);
                    };
                }
                activeContext = parentContext.findContext(effectiveFactory, keys);
            }
            localMeta.makeLocal(activeContext, new DataInOutStatic(targetData));
        }
    }



    /**
     * An outgoing stream. send(byte[]) fixes the payload, while sendWithMeta defers producing it
     * until serialization.
     */
    public static final class Out extends ClientApiRegSafeStream {

        private Consumer<RemoteApi> deferredRemoteGenerator;
        private FastMetaApi<?, ? extends RemoteApi> deferredApiMeta;
        private AFunction<MetaContext, ?> deferredFactory;
        private Object[] deferredKeys;
        private BytesConverter cryptoConverter;

        private Out() { }

        /**
         * No factory is set, so META.serialize writes rawData unchanged and ignores any converter
         * set through convert.
         */
        public static Out send(byte[] rawData) { final Out out = new Out(); out.data = rawData; return out; }
        public static Out send(final Consumer<ClientApiRegSafeRemote> gen, final AFunction<MetaContext, ?> factory, final Object... keys) {
            return sendWithMeta(ClientApiRegSafe.META, gen, factory, keys);
        }

        private static <R extends RemoteApi> Out sendWithMeta(final FastMetaApi<?, R> meta, final Consumer<R> gen, final AFunction<MetaContext, ?> factory, final Object... keys) {
            final Out out = new Out();
            out.deferredApiMeta = meta;
            // The generator's type is erased so it can accept the RemoteApi that serialize makes
            // from deferredApiMeta. That meta is the same one passed here, so the unchecked cast
            // matches.
            out.deferredRemoteGenerator = (remote) -> gen.accept((R) remote);
            out.deferredFactory = factory;
            out.deferredKeys = keys;
            return out;
        }

        /**
         * Only the deferred branch of META.serialize uses this, applying it to the generated bytes
         * before they are stored.
         */
        public Out convert(BytesConverter converter) { this.cryptoConverter = converter; return this; }
    }



    public static final FastMetaType<ClientApiRegSafeStream> META = new FastMetaType<>() {
        public void serialize(MetaContext ctx, ClientApiRegSafeStream obj, DataOut out) {
            if (obj instanceof Out) {
                Out outObj = (Out) obj;
                // Deferred streams generate their payload now, inside a locked child context
                if (outObj.deferredFactory != null) {
                    // The lock covers creating the remote, running the generator and reading the
                    // bytes. The finally block releases it even if the generator throws, and a
                    // failing close is rethrown as RuntimeException.
                    MetaContext childCtx = ctx.findContext(outObj.deferredFactory, outObj.deferredKeys);
                    final AutoCloseable childLock = childCtx.lock();
                    try {
                        RemoteApi remoteApi = outObj.deferredApiMeta.makeRemote(childCtx);
                        outObj.deferredRemoteGenerator.accept(remoteApi);

                        byte[] raw = childCtx.remoteDataToArray();
                        // data is overwritten on every serialize, so serializing the same Out
                        // twice runs the generator twice.
                        outObj.data = outObj.cryptoConverter != null ? outObj.cryptoConverter.apply(raw) : raw;
                    } finally {
                        try { childLock.close(); } catch (Exception e) { throw new RuntimeException("Failed to unlock deferred stream context", e); }
                    }
                }
            }
            // Every stream, In or Out, is written as a byte array. By this point a deferred Out
            // has its data filled in.
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        // Any decode failure becomes SecurityConnectionDropException. The new In keeps ctx as its
        // parent for later findContext and remoteParentApi calls.
        public ClientApiRegSafeStream deserialize(MetaContext ctx, DataIn in) {
            try {
                byte[] data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
                return new In(data, ctx);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Stream error: " + e.getMessage());
            }
        }
    };
}
