/*
 * Byte-array payload sent from server to client, with one subclass for each direction. Out either
 * carries ready bytes or builds them at serialize time: it finds a child context by factory and
 * keys, records the calls a generator makes on a remote API, and takes that context's buffered
 * bytes, optionally converted. In is produced by deserialize with the receiving context as its
 * parent. After the caller configures a factory and keys or an explicit context, plus an optional
 * flush hook and converter, accept() replays the bytes into the chosen context's local API. V0
 * gathers static helpers bound to ClientApiSafe and AuthorizedApi.
 */
package io.aether.api.peerapi;

import io.aether.api.clientserverapi.AuthorizedApi;
import io.aether.api.clientserverapi.AuthorizedApiRemote;
import io.aether.api.clientserverapi.ClientApiSafe;
import io.aether.api.clientserverapi.ClientApiSafeRemote;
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

public class FromServerStream implements ToString {
    /* Fields */
    public byte[] data;
    /* Classes */

    public static final class Out extends FromServerStream
    {
        /**
         * These deferred fields are set together only by sendWithMeta; a non-null deferredFactory
         * is what makes META.serialize generate the payload instead of writing data directly.
         */
        private Consumer<RemoteApi> deferredRemoteGenerator;
        private FastMetaApi<?, ? extends RemoteApi> deferredApiMeta;
        private AFunction<MetaContext, ?> deferredFactory;
        private Object[] deferredKeys;
        /**
         * Read only in the deferred branch of META.serialize, so it has no effect there on an Out
         * made by send(byte[]).
         */
        private BytesConverter cryptoConverter;

        private Out() {
        }

        public static Out send(byte[] data){
            var stream = new Out();
            stream.data = data;
            return stream;
        }

        /**
         * Nothing is generated now; the generator runs later, inside META.serialize, against a
         * context found with factory and keys.
         */
        public static Out send(Consumer<ClientApiSafeRemote> remoteGenerator, AFunction<MetaContext, AuthorizedApi> factory, Object... keys) {
            return Out.sendWithMeta(ClientApiSafe.META, remoteGenerator, factory, keys);
        }

        private static <R extends RemoteApi> Out sendWithMeta(FastMetaApi<?, R> meta, Consumer<R> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
            var stream = new Out();
            stream.deferredApiMeta = meta;
            // The cast drops R so the generator fits the field; at serialize time it receives the
            // remote that deferredApiMeta creates, which is that same R.
            stream.deferredRemoteGenerator = (Consumer<RemoteApi>) (Consumer<?>) remoteGenerator;
            stream.deferredFactory = factory;
            stream.deferredKeys = keys;
            return stream;
        }


        public Out convert(BytesConverter converter){
            this.cryptoConverter = converter;
            return this;
        }
    }

    public static final class In extends FromServerStream
    {
        /**
         * The context that decoded this stream; child contexts are looked up through it, and
         * onFlushToRemote and remoteParentApi build remotes on it.
         */
        private MetaContext parentContext;
        /**
         * Once set by ctx(), V0.in or the first accept(), later accept calls reuse it and no
         * longer consult factory or keys.
         */
        private MetaContext activeContext;
        private AFunction<MetaContext, ?> factory;
        private FastMetaApi<?, ?> localMeta = ClientApiSafe.META;
        private Object[] keys;
        /**
         * Only one hook is kept, so each onFlush* call replaces the previous one.
         */
        private AConsumer<MetaContext> onFlushC;
        private BytesConverter cryptoConverter;

        private In(byte[] data, MetaContext parentContext) {
            this.data = data;
            this.parentContext = parentContext;
        }

        public In onFlush(ABiConsumer<MetaContext, byte[]> c) {
            // The hook is skipped when the context has no buffered remote data, that is, a
            // zero-length array.
            onFlushC = cc -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) {
                    c.accept(cc, d);
                }
            };
            return this;
        }

        public <LT extends ClientApiSafe> In onFlush(A3Consumer<MetaContext, byte[], LT> c) {
            onFlushC = cc -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) {
                    // The cast to LT is unchecked here, so a local API of another type fails only
                    // where the callback uses it.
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

        public <RT extends RemoteApi> In onFlushToRemote(FastMetaApi<?, RT> meta, ABiConsumer<byte[], RT> c){
            onFlushC = cc -> {
                byte[] d = cc.remoteDataToArray();
                if (d.length > 0) {
                    // The remote is built on the parent context, not on the child that flushed.
                    var remote = parentContext.makeRemote(meta);
                    c.accept(d, remote);
                }
            };
            return this;
        }

        /**
         * Required before accept or remoteApi unless a context was supplied through ctx() or
         * V0.in.
         */
        public In keys(AFunction<MetaContext, ClientApiSafe> factory, Object... keys) {
            this.factory = factory;
            this.keys = keys;
            return this;
        }

        public AuthorizedApiRemote remoteApi(){
            if(factory == null){
                throw new IllegalStateException("factory is not set");
            }
            // The context found here goes into a local variable, not the activeContext field, so a
            // later accept() does its own lookup.
            var activeContext = parentContext.findContext(flushHookedFactory(), keys);
            return activeContext.makeRemote(AuthorizedApi.META);
        }

        /**
         * With a hook set, each context the wrapped factory builds registers an onFlush that
         * passes that context to the hook. The hook is captured now, so replacing it later does
         * not reach contexts already built.
         */
        private AFunction<MetaContext, ?> flushHookedFactory() {
            AFunction<MetaContext, ?> effectiveFactory = factory;
            if (onFlushC != null) {
                AConsumer<MetaContext> flushCallback = onFlushC;
                effectiveFactory = ctx -> {
                    ctx.onFlush(() -> flushCallback.accept(ctx));
                    return factory.apply(ctx);
                };
            }
            return effectiveFactory;
        }

        public <RT extends RemoteApi> RT remoteParentApi(FastMetaApi<?, RT> meta){
            return parentContext.makeRemote(meta);
        }

        public In convert(BytesConverter converter){
            this.cryptoConverter = converter;
            return this;
        }

        /**
         * Next accept function call will execute using this context
         *
         * @param c context to use
         */
        public In ctx(MetaContext c) {
            activeContext = c;
            return this;
        }

        public void accept() {
            byte[] targetData = data;
            // The converted bytes go into a local variable, so data keeps the received bytes and
            // each accept converts from them again.
            if (cryptoConverter != null) {
                targetData = cryptoConverter.apply(targetData);
            }
            if (activeContext == null) {
                // Neither an explicit context nor a factory was given, so no context can be found.
                if (factory == null) throw new RuntimeException("factory is null");
                // Cached in the field, so later accept calls replay into the same context.
                activeContext = parentContext.findContext(flushHookedFactory(), keys);
            }
            // Decodes the bytes as calls on the local API registered for localMeta in the active
            // context.
            localMeta.makeLocal(activeContext, new DataInOutStatic(targetData));
        }
    }

    /* Serialization metadata */
    /**
     * Metadata for FromServerStream
     */
    public static final FastMetaType<FromServerStream> META = new FastMetaType<FromServerStream>() {
        @Override
        public void serialize(MetaContext ctx, FromServerStream obj, DataOut out) {
            // Handle deferred serialization for Out instances
            if (obj instanceof Out outObj && outObj.deferredFactory != null) {
                // Runs on every serialize call, so the payload is regenerated and data is
                // overwritten each time.
                var keys = outObj.deferredKeys;

                MetaContext newCtx = ctx.findContext(outObj.deferredFactory, keys);

                // The context stays locked from creating the remote until its buffered bytes are
                // taken, and it is unlocked in finally even if the generator throws.
                AutoCloseable l = newCtx.lock();
                try {
                    var remote = outObj.deferredApiMeta.makeRemote(newCtx);
                    outObj.deferredRemoteGenerator.accept(remote);

                    byte[] raw = newCtx.remoteDataToArray();

                    // Apply converter if present
                    if (outObj.cryptoConverter != null) {
                        // The converted bytes replace data, and these are what is written below.
                        outObj.data = outObj.cryptoConverter.apply(raw);
                    } else {
                        outObj.data = raw;
                    }
                } finally {
                    try {
                        l.close();
                    } catch (Exception e) {
                        // An exception thrown from this finally block replaces any exception
                        // already thrown by the try block.
                        throw new RuntimeException("Failed to unlock deferred stream context", e);
                    }
                }

            }

            // Now serialize the payload (which is guaranteed to be populated if logic above ran)
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public FromServerStream deserialize(MetaContext ctx, DataIn in) {
            try {
                byte[] data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
                // The decoding context becomes the parent used by the later lookup in accept.
                return new In(data, ctx);
            } catch (Exception e){
                throw new SecurityConnectionDropException("Stream error: "+e.getMessage());
            }
        }
    };

    /**
     * Throws ClassCastException for an Out instance.
     */
    public In asIn(){
        return (In) this;
    }



    /**
     * Static helpers that fix the local API type to ClientApiSafe and the remote type to
     * AuthorizedApi.
     */
    public static final class V0 {
        private V0(){}
        public static ClientApiSafeRemote api(MetaContext ctx){
            return ctx.makeRemote(ClientApiSafe.META);
        }

        public static ClientApiSafeRemote api(RemoteApi remote){
            return remote.as(ClientApiSafe.META);
        }

        public static AuthorizedApiRemote remoteApi(MetaContext ctx) {
            return ctx.makeRemote(AuthorizedApi.META);
        }

        public static AuthorizedApiRemote remoteApi(RemoteApi remote) {
            return remote.as(AuthorizedApi.META);
        }

        public static void switchLocalApi(MetaContext ctx, ClientApiSafe localApi) {
            ctx.switchLocalApi(localApi, ClientApiSafe.META);
        }

        /**
         * Builds the local API from a remote over the same context, installs it, and returns it to
         * the caller.
         */
        public static ClientApiSafe switchLocalApi(MetaContext ctx, AFunction<AuthorizedApiRemote, ClientApiSafe> factory) {
            var localApi = factory.apply(ctx.makeRemote(AuthorizedApi.META));
            ctx.switchLocalApi(localApi, ClientApiSafe.META);
            return localApi;
        }

        public static In in(FromServerStream.In in, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, Object... keys) {
            // Adapts a factory that takes an AuthorizedApiRemote into one that takes the found
            // context.
            in.factory = ctx -> factory.apply(ctx.makeRemote(AuthorizedApi.META));
            in.keys = keys;
            in.localMeta = ClientApiSafe.META;
            return in;
        }

        public static In in(FromServerStream.In in, MetaContext ctx) {
            // A fixed context means accept needs no factory or keys.
            in.activeContext = ctx;
            in.localMeta = ClientApiSafe.META;
            return in;
        }

        public static Out send(Consumer<ClientApiSafeRemote> remoteGenerator, AFunction<MetaContext, AuthorizedApi> factory, Object... keys) {
            return Out.sendWithMeta(ClientApiSafe.META, remoteGenerator, factory, keys);
        }
    }
}
