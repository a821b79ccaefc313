/*
 * Carries a byte array nested inside a message, with In for received streams and Out for outgoing
 * ones. META writes data as a byte array. For an Out built with a deferred factory, it first finds
 * a child context by that factory and keys. It lets the generator make calls on a remote API bound
 * to that child, then takes the bytes those calls produced, converted if a converter is set.
 * Reading always yields an In tied to the reading context, and accept later replays its bytes into
 * a child context. V0 holds static helpers fixed to PeerAuthorizedApi.META.
 */
package io.aether.api.peerapi;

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

public  class  PeerSessionStream implements ToString {
	/**
	 * The cast is unchecked, so calling this on an Out or a plain PeerSessionStream throws
	 * ClassCastException.
	 */
	public In asIn() {
		return (In) this;
	}

	public static final class In extends PeerSessionStream{
		private MetaContext parentContext;
		private MetaContext activeContext;
		private AFunction<MetaContext,?> factory;
		/**
		 * Defaults to PeerAuthorizedApi.META, the same value the V0 helpers set again.
		 */
		private FastMetaApi<?,?> localMeta=PeerAuthorizedApi.META;
		private Object[] keys;
		private AConsumer<MetaContext> onFlushC;
		private BytesConverter cryptoConverter;

		private In(byte[] data, MetaContext parentContext) {
			this.data=data;
			this.parentContext=parentContext;
		}

		/**
		 * Each onFlush variant replaces onFlushC, so only the last one set takes effect; every
		 * variant except the plain AConsumer form skips flushes that carry no remote data.
		 */
		public <LT extends PeerAuthorizedApi> In onFlush(A3Consumer<MetaContext,byte[],LT> c){
			onFlushC=cc->{
				byte[] d= cc.remoteDataToArray();
				if(d.length>0)
					((A3Consumer) c).accept(cc,d,(PeerAuthorizedApi) cc.getLocalApi());
			};
			return this;
		}
		public In onFlush(ABiConsumer<MetaContext,byte[]> c){
			onFlushC=cc->{
				byte[] d= cc.remoteDataToArray();
				if(d.length>0)
					c.accept(cc,d);
			};
			return this;
		}
		public In onFlush(AConsumer<MetaContext> c){
			onFlushC=c;
			return this;
		}
		public In onFlushData(AConsumer<byte[]> c){
			onFlushC=cc->{
				byte[] d= cc.remoteDataToArray();
				if(d.length>0)
					c.accept(d);
			};
			return this;
		}
		public <RT extends RemoteApi> In onFlushToRemote(FastMetaApi<?,RT> meta, ABiConsumer<byte[],RT> c){
			onFlushC=cc->{
				byte[] d= cc.remoteDataToArray();
				if(d.length>0)
					c.accept(d, parentContext.makeRemote(meta));
			};
			return this;
		}

		public In keys(AFunction<MetaContext, PeerAuthorizedApi> factory, Object... keys) {
			this.factory=factory;
			this.keys=keys;
			return this;
		}

		/**
		 * Finds or creates the child context for factory and keys with the flush hook applied and
		 * returns a remote API on it; the found context goes into a local variable, not the
		 * activeContext field.
		 */
		public PeerAuthorizedApiRemote remoteApi(){
			if(factory==null)throw new IllegalStateException("factory is not set");
			MetaContext activeContext=parentContext.findContext(flushHookedFactory(),keys);
			return activeContext.makeRemote(PeerAuthorizedApi.META);
		}

		/**
		 * A context built through the wrapper registers the flush callback before its local API is
		 * made; with no callback the factory is used as is. onFlushC is copied when the wrapper is
		 * made, while factory is read only when the wrapper runs.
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
			this.cryptoConverter=converter;
			return this;
		}

		public In ctx(MetaContext c) {
			this.activeContext=c;
			return this;
		}

		/**
		 * Bytes are converted first, then the context is resolved, then localMeta parses the bytes
		 * as incoming calls on that context. A context set through ctx skips the factory;
		 * otherwise keys must have been called first, or a RuntimeException follows. The resolved
		 * context is kept, so later accept calls reuse it.
		 */
		public void accept() {
			byte[] targetData = data;
			if (cryptoConverter != null)
				targetData = cryptoConverter.apply(targetData);
			if (activeContext == null) {
				if (factory == null)
					throw new RuntimeException("factory is null");
				activeContext = parentContext.findContext(flushHookedFactory(), keys);
			}
			localMeta.makeLocal(activeContext, new DataInOutStatic(targetData));
		}
	}

	public static final class Out extends PeerSessionStream{
		/**
		 * These fields stay null for a raw send; a non-null deferredFactory marks the deferred
		 * form that META.serialize fills in at write time.
		 */
		private Consumer<RemoteApi> deferredRemoteGenerator;
		private FastMetaApi<?,? extends RemoteApi> deferredApiMeta;
		private AFunction<MetaContext,?> deferredFactory;
		private Object[] deferredKeys;
		private BytesConverter cryptoConverter;

		private Out() {
		}

		/**
		 * The bytes go out as given; convert has no effect on this form, since serialize applies
		 * cryptoConverter only to deferred output.
		 */
		public static Out send(byte[] rawData){
			Out out=new Out();
			out.data=rawData;
			return out;
		}
		public static Out send(Consumer<PeerAuthorizedApiRemote> remoteGenerator, AFunction<MetaContext, PeerAuthorizedApi> factory, Object... keys) {
			return sendWithMeta(PeerAuthorizedApi.META, remoteGenerator, factory, keys);
		}

		private static <R extends RemoteApi> Out sendWithMeta(FastMetaApi<?, R> meta, Consumer<R> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
			Out out = new Out();
			out.deferredApiMeta = meta;
			// The raw cast stores the typed generator in the Consumer<RemoteApi> field; meta and
			// generator come from the same call, so their types line up.
			out.deferredRemoteGenerator = (Consumer) remoteGenerator;
			out.deferredFactory = factory;
			out.deferredKeys = keys;
			return out;
		}
		public  Out convert(BytesConverter converter){
			this.cryptoConverter=converter;
			return this;
		}
	}

	public final static class V0{
		private V0(){
		}

		/**
		 * api and remoteApi give the same two lookups under two names.
		 */
		public static PeerAuthorizedApiRemote api(MetaContext ctx){
			return ctx.makeRemote(PeerAuthorizedApi.META);
		}
		public static PeerAuthorizedApiRemote api(RemoteApi remote){
			return remote.as(PeerAuthorizedApi.META);
		}
		public static PeerAuthorizedApiRemote remoteApi(MetaContext ctx){
			return ctx.makeRemote(PeerAuthorizedApi.META);
		}
		public static PeerAuthorizedApiRemote remoteApi(RemoteApi remote){
			return remote.as(PeerAuthorizedApi.META);
		}

		public static void switchLocalApi(MetaContext ctx, PeerAuthorizedApi localApi) {
			ctx.switchLocalApi(localApi, PeerAuthorizedApi.META);
		}
		/**
		 * Builds the new local API from a remote API on the same context, installs it, then
		 * returns it.
		 */
		public static PeerAuthorizedApi switchLocalApi(MetaContext ctx, AFunction<PeerAuthorizedApiRemote, PeerAuthorizedApi> factory) {
			PeerAuthorizedApi localApi = factory.apply(ctx.makeRemote(PeerAuthorizedApi.META));
			ctx.switchLocalApi(localApi, PeerAuthorizedApi.META);
			return localApi;
		}
		public static In in(In in,AFunction<PeerAuthorizedApiRemote, PeerAuthorizedApi> factory, Object ... keys){
			// Adapts a factory that expects a remote API to the context-based form accept uses, by
			// making the remote API inside the new context.
			in.factory=ctx->factory.apply(ctx.makeRemote(PeerAuthorizedApi.META));
			in.keys=keys;
			in.localMeta=PeerAuthorizedApi.META;
			return in;
		}
		public static In in(In in,MetaContext ctx){
			in.activeContext=ctx;
			in.localMeta=PeerAuthorizedApi.META;
			return in;
		}
		public static Out send(Consumer<PeerAuthorizedApiRemote> remoteGenerator, AFunction<MetaContext, PeerAuthorizedApi> factory, Object... keys) {
			return Out.sendWithMeta(PeerAuthorizedApi.META, remoteGenerator, factory, keys);
		}
	}

	/**
	 * Public and mutable: In.accept reads it, and Out sets it for raw sends and again on each
	 * deferred serialize.
	 */
	public byte[] data;

	public static final FastMetaType<PeerSessionStream> META = new FastMetaType<PeerSessionStream>() {
		@Override
		public void serialize(MetaContext ctx, PeerSessionStream obj, DataOut out) {
			if (obj instanceof Out) {
				Out outObj = (Out) obj;
				// Deferred streams generate their bytes in a child context at write time
				if (outObj.deferredFactory != null) {
					MetaContext childCtx = ctx.findContext(outObj.deferredFactory, outObj.deferredKeys);
					// The lock is held while the generator runs and its bytes are pulled out, and
					// it is released in finally.
					AutoCloseable childLock = childCtx.lock();
					try {
						RemoteApi remoteApi = outObj.deferredApiMeta.makeRemote(childCtx);
						outObj.deferredRemoteGenerator.accept(remoteApi);
						byte[] raw = childCtx.remoteDataToArray();
						// Each serialize of a deferred Out reruns the generator and replaces data
						// with the new result.
						outObj.data = (outObj.cryptoConverter != null) ? outObj.cryptoConverter.apply(raw) : raw;
					} finally {
						try {
							childLock.close();
						} catch (Exception error) {
							// An unlock failure is rethrown unchecked; if the body already threw,
							// this exception replaces that one.
							throw new RuntimeException("Failed to unlock deferred stream context", error);
						}
					}
				}
			}
			// Raw and deferred forms share this byte-array encoding, so the reader cannot tell
			// them apart.
			FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
		}
		@Override
		public PeerSessionStream deserialize(MetaContext ctx, DataIn in) {
			try {
				byte[] data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
				// The In keeps ctx as its parent for later findContext and makeRemote calls.
				return new In(data, ctx);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Stream error: " + e.getMessage());
			}
		}
	};
}
