/*
 * Carries a byte payload for a nested API conversation across a parent MetaContext, in both
 * directions. An Out either holds ready bytes or defers them: during META.serialize it finds a
 * child context by factory and keys, locks it, lets the callback call an AuthorizedApi remote,
 * then takes the recorded remote bytes, optionally converts them, and writes them.
 * META.deserialize wraps received bytes in an In bound to the incoming context. The caller sets up
 * the In (factory and keys or a fixed context, a flush hook, a converter) and then calls accept,
 * which decodes the bytes into calls on the resolved context's local API. V0 binds these steps to
 * AuthorizedApi and ClientApiSafe.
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

public class ToServerStream implements ToString {

	/**
	 * On an In this holds the received bytes; on an Out it is either given directly or filled
	 * while META.serialize runs.
	 */
	public byte[] data;

	/**
	 * Throws ClassCastException when called on an Out.
	 */
	public In asIn() {
		return (In) this;
	}

	public static final class V0 {
		private V0() {}

		/** Returns a remote AuthorizedApi stub. */
		public static AuthorizedApiRemote api(MetaContext ctx) {
			return ctx.makeRemote(AuthorizedApi.META);
		}

		/** Returns a remote AuthorizedApi stub from a client view. */
		public static AuthorizedApiRemote api(RemoteApi remote) {
			return remote.as(AuthorizedApi.META);
		}

		/** Returns a remote ClientApiSafe stub. */
		public static ClientApiSafeRemote remoteApi(MetaContext ctx) {
			return ctx.makeRemote(ClientApiSafe.META);
		}

		/** Returns a remote ClientApiSafe stub from a client view. */
		public static ClientApiSafeRemote remoteApi(RemoteApi remote) {
			return remote.as(ClientApiSafe.META);
		}

		/** Switches the local authorized API implementation in the context. */
		public static void switchLocalApi(MetaContext ctx, AuthorizedApi localApi) {
			ctx.switchLocalApi(localApi, AuthorizedApi.META);
		}

		/** Creates an {@link AuthorizedApi} from a remote client API and switches to it. */
		public static AuthorizedApi switchLocalApi(MetaContext ctx, AFunction<ClientApiSafeRemote, AuthorizedApi> factory) {
			// The factory receives a ClientApiSafe remote of the same context, so the new local
			// API can answer over ctx before it is installed.
			AuthorizedApi localApi = factory.apply(ctx.makeRemote(ClientApiSafe.META));
			ctx.switchLocalApi(localApi, AuthorizedApi.META);
			return localApi;
		}

		/** Configures an inbound stream for an {@link AuthorizedApi} implementation. */
		public static In in(In in, AFunction<ClientApiSafeRemote, AuthorizedApi> factory, Object... keys) {
			// The context is not resolved here; accept or remoteApi later passes this factory and
			// the keys to findContext on the parent context.
			in.factory = c -> factory.apply(c.makeRemote(ClientApiSafe.META));
			in.keys = keys;
			in.localMeta = AuthorizedApi.META;
			return in;
		}

		/** Configures an inbound stream for the given {@link AuthorizedApi} context. */
		public static In in(In in, MetaContext ctx) {
			// With a fixed context, accept never calls findContext, so no factory or keys are
			// needed.
			in.activeContext = ctx;
			in.localMeta = AuthorizedApi.META;
			return in;
		}

		/** Creates an outbound API stream and lets the callback receive the target {@link AuthorizedApi} remote. */
		public static Out send(
			Consumer<AuthorizedApiRemote> remoteGenerator,
			AFunction<MetaContext, ClientApiSafe> factory,
			Object... keys) {
			return Out.sendWithMeta(AuthorizedApi.META, remoteGenerator, factory, keys);
		}
	}

	public static final class In extends ToServerStream {
		private In(byte[] data, MetaContext parentContext) {
			this.data = data;
			this.parentContext = parentContext;
		}

		/**
		 * The context this stream arrived on; child contexts are looked up in it, and
		 * onFlushToRemote builds its remotes on it.
		 */
		private MetaContext parentContext;

		/**
		 * Null until set by ctx or V0.in, or resolved by the first accept; later accept calls
		 * reuse it.
		 */
		private MetaContext activeContext;

		private AFunction<MetaContext, ?> factory;

		/**
		 * Decides how accept decodes the payload into local calls.
		 */
		private FastMetaApi<?, ?> localMeta = AuthorizedApi.META;

		private Object[] keys;

		/**
		 * Holds one hook only: each onFlush variant replaces the previous one, and it is attached
		 * only to contexts created through flushHookedFactory.
		 */
		private AConsumer<MetaContext> onFlushC;

		private BytesConverter cryptoConverter;

		public ToServerStream.In onFlush(ABiConsumer<MetaContext, byte[]> c) {
			onFlushC = ctx -> {
				// Empty batches are skipped, so the callback only sees flushes that produced
				// remote bytes.
				byte[] d = ctx.remoteDataToArray();
				if (d.length > 0) {
					c.accept(ctx, d);
				}
			};
			return this;
		}

		public <LT extends AuthorizedApi> ToServerStream.In onFlush(A3Consumer<MetaContext, byte[], LT> c) {
			onFlushC = ctx -> {
				byte[] d = ctx.remoteDataToArray();
				if (d.length > 0) {
					c.accept(ctx, d, (LT) ctx.getLocalApi());
				}
			};
			return this;
		}

		public ToServerStream.In onFlush(AConsumer<MetaContext> c) {
			onFlushC = c;
			return this;
		}

		public ToServerStream.In onFlushData(AConsumer<byte[]> c) {
			onFlushC = ctx -> {
				byte[] d = ctx.remoteDataToArray();
				if (d.length > 0) {
					c.accept(d);
				}
			};
			return this;
		}

		public <RT extends RemoteApi> ToServerStream.In onFlushToRemote(
			FastMetaApi<?, RT> meta,
			ABiConsumer<byte[], RT> c) {
			onFlushC = ctx -> {
				byte[] d = ctx.remoteDataToArray();
				if (d.length > 0) {
					// The remote is built on the parent context, so the child's flushed bytes can
					// be sent on over the outer connection.
					c.accept(d, parentContext.makeRemote(meta));
				}
			};
			return this;
		}

		public ToServerStream.In keys(AFunction<MetaContext, AuthorizedApi> factory, Object... keys) {
			this.factory = factory;
			this.keys = keys;
			return this;
		}

		/**
		 * Resolves the context with findContext on each call; the result is not stored in
		 * activeContext.
		 */
		public ClientApiSafeRemote remoteApi() {
			if (factory == null) throw new IllegalStateException("factory is not set");
			MetaContext activeContext = parentContext.findContext(flushHookedFactory(), keys);
			return activeContext.makeRemote(ClientApiSafe.META);
		}

		/**
		 * When a flush hook is set, the caller's factory is wrapped so that the hook is registered
		 * on the new context before the local API is built.
		 */
		private AFunction<MetaContext, ?> flushHookedFactory() {
			var effectiveFactory = factory;
			if (onFlushC != null) {
				var flushCallback = onFlushC;
				effectiveFactory = (ctx -> {
					ctx.onFlush(() -> flushCallback.accept(ctx));
					return factory.apply(ctx);
				});
			}
			return effectiveFactory;
		}

		public <RT extends RemoteApi> RT remoteParentApi(FastMetaApi<?, RT> meta) {
			return parentContext.makeRemote(meta);
		}

		public ToServerStream.In convert(BytesConverter converter) {
			this.cryptoConverter = converter;
			return this;
		}

		public ToServerStream.In ctx(MetaContext c) {
			this.activeContext = c;
			return this;
		}

		public void accept() {
			// The steps run in this order: convert the bytes, resolve the context, then decode.
			// Without a context or a factory, this throws RuntimeException.
			byte[] targetData = data;
			if (cryptoConverter != null) {
				targetData = cryptoConverter.apply(targetData);
			}
			if (activeContext == null) {
				if (factory == null) throw new RuntimeException("factory is null");
				this.activeContext = parentContext.findContext(flushHookedFactory(), keys);
			}
			DataIn dataIn = new DataInOutStatic(targetData);
			// Decoding runs on the resolved context, so the commands reach that context's local
			// API.
			localMeta.makeLocal(activeContext, dataIn);
		}
	}

	public static final class Out extends ToServerStream {
		/**
		 * These fields are set only by sendWithMeta; a non-null deferredFactory marks an Out whose
		 * bytes are produced during serialization.
		 */
		private Consumer<RemoteApi> deferredRemoteGenerator;

		private FastMetaApi<?, ? extends RemoteApi> deferredApiMeta;

		private AFunction<MetaContext, ?> deferredFactory;

		private Object[] deferredKeys;

		private BytesConverter cryptoConverter;

		private Out() {}

		/**
		 * Bytes given here are written as they are; a converter set on this Out is applied only on
		 * the deferred path.
		 */
		public static ToServerStream.Out send(byte[] data) {
			ToServerStream.Out out = new ToServerStream.Out();
			out.data = data;
			return out;
		}

		public static ToServerStream.Out send(Consumer<AuthorizedApiRemote> remoteGenerator, AFunction<MetaContext, ClientApiSafe> factory, Object... keys) {
			return sendWithMeta(AuthorizedApi.META, remoteGenerator, factory, keys);
		}

		private static <R extends RemoteApi> ToServerStream.Out sendWithMeta(FastMetaApi<?, R> meta, Consumer<R> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
			ToServerStream.Out rs = new ToServerStream.Out();
			rs.deferredApiMeta = meta;
			// The remote passed in comes from deferredApiMeta.makeRemote, which is the same meta
			// that fixes R.
			rs.deferredRemoteGenerator = remote -> remoteGenerator.accept((R) remote);
			rs.deferredFactory = factory;
			rs.deferredKeys = keys;
			return rs;
		}

		public ToServerStream.Out convert(BytesConverter converter) {
			this.cryptoConverter = converter;
			return this;
		}
	}

	public static final FastMetaType<ToServerStream> META = new FastMetaType<ToServerStream>() {
		@Override
		public void serialize(final MetaContext ctx, final ToServerStream obj, final DataOut out) {
			if (obj instanceof Out outObj) {
				// Deferred streams resolve their child context only at write time, so the
				// callback's calls are recorded just before the bytes are written.
				if (outObj.deferredFactory != null) {
					MetaContext childCtx = ctx.findContext(outObj.deferredFactory, outObj.deferredKeys);
					// The lock is held while the callback runs and its bytes are collected, and it
					// is released in finally; a failed unlock becomes a RuntimeException.
					AutoCloseable childLock = childCtx.lock();
					try {
						RemoteApi remoteApi = outObj.deferredApiMeta.makeRemote(childCtx);
						outObj.deferredRemoteGenerator.accept(remoteApi);
						// Collects the bytes that the callback's remote calls queued on the child
						// context.
						byte[] raw = childCtx.remoteDataToArray();
						outObj.data = outObj.cryptoConverter != null ? outObj.cryptoConverter.apply(raw) : raw;
					} finally {
						try {
							childLock.close();
						} catch (Exception error) {
							throw new RuntimeException("Failed to unlock deferred stream context", error);
						}
					}
				}
			}
			// Plain and deferred Outs, as well as an In sent back out, all end up writing their
			// data array here.
			FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
		}

		@Override
		public ToServerStream deserialize(final MetaContext ctx, final DataIn in) {
			// Any decoding failure becomes a SecurityConnectionDropException that carries the
			// original message.
			try {
				byte[] data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
				return new In(data, ctx);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Stream error: " + e.getMessage());
			}
		}
	};
}
