/*
 * Carries a nested API call stream between client and server, sent on the wire as a single byte
 * array. On the sending side, Out either holds ready bytes or defers building them. In the
 * deferred case, serialize finds or creates a child context from the factory and keys, runs the
 * generator against a remote proxy of that context while holding its lock, and takes the remote
 * data that collected as the payload. On the receiving side, deserialize wraps the bytes in an In
 * bound to the parent context. The caller picks keys or an explicit context, may set a flush
 * callback, and then calls accept to replay the bytes into the local API.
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

public class ClientInteractionClientStream implements ToString {
  
  /**
   * On an Out this is set by send(byte[]) or overwritten during serialize; on an In it holds the
   * received bytes.
   */
  public byte[] data;
  
  public ClientInteractionClientStream.In asIn() {
    // The cast goes through Object, so calling this on an Out throws ClassCastException rather
    // than failing to compile.
    return (ClientInteractionClientStream.In) (Object) this;
  }
  
  
  public final static class In extends ClientInteractionClientStream {
    /**
     * The context the stream was deserialized in; child-context lookup and remoteParentApi both go
     * through it.
     */
    private MetaContext parentContext;
    /**
     * When set by ctx() or V0.in, accept uses this context directly and skips the factory lookup.
     */
    private MetaContext activeContext;
    
    private AFunction<MetaContext, ?> factory;
    private FastMetaApi<?, ?> localMeta = ServerApiByUidClient.META;
    private Object[] keys;
    /**
     * Only one callback is kept, so each onFlush overload replaces whatever an earlier call set.
     */
    private AConsumer<MetaContext> onFlushC;
    
    private In(byte[] data, MetaContext parentContext) {
      this.data = data;
      this.parentContext = parentContext;
    }
    
    /**
     * The callback is skipped when the context has no pending remote data on flush.
     */
    public ClientInteractionClientStream.In onFlush(ABiConsumer<MetaContext, byte[]> c) {
      this.onFlushC = (cc) -> {
        var d = cc.remoteDataToArray();
        if (d.length > 0) c.accept(cc, d);
      };
      return this;
    }
    
    /**
     * Same empty-data rule, and the context's current local API is passed along as LT.
     */
    public <LT extends ServerApiByUidClient> ClientInteractionClientStream.In onFlush(A3Consumer<MetaContext, byte[], LT> c) {
      this.onFlushC = (cc) -> {
        var d = cc.remoteDataToArray();
        if (d.length > 0) c.accept(cc, d, (LT) cc.getLocalApi());
      };
      return this;
    }
    
    /**
     * Unlike the other overloads, this one fires on every flush, even when no remote data is
     * pending.
     */
    public ClientInteractionClientStream.In onFlush(AConsumer<MetaContext> c) {
      this.onFlushC = c;
      return this;
    }
    
    public ClientInteractionClientStream.In onFlushData(AConsumer<byte[]> c) {
      this.onFlushC = (cc) -> {
        var d = cc.remoteDataToArray();
        if (d.length > 0) c.accept(d);
      };
      return this;
    }
    
    /**
     * The factory is used only if no active context was supplied; the keys identify the child
     * context within the parent.
     */
    public ClientInteractionClientStream.In keys(AFunction<MetaContext, ServerApiByUidClient> factory, Object... keys) {
      this.factory = (AFunction<MetaContext, ?>) factory;
      this.keys = keys;
      return this;
    }
    
    /**
     * Builds the proxy on the parent context, not on the child context that accept uses.
     */
    public <RT extends RemoteApi> RT remoteParentApi(FastMetaApi<?, RT> meta) {
      return this.parentContext.makeRemote(meta);
    }
    
    public ClientInteractionClientStream.In ctx(MetaContext c) {
      this.activeContext = c;
      return this;
    }
    
    /**
     * Without an active context a factory is required; otherwise accept throws. A flush callback
     * is attached only through the factory wrapper, so it is ignored when the context came from
     * ctx() or V0.in.
     */
    public void accept() {
      var targetData = this.data;
      if (this.activeContext == null) {
        if (this.factory == null) throw new RuntimeException("factory is null");
        var effectiveFactory = this.factory;
        if (this.onFlushC != null) {
          // register the flush callback on the context when it gets created
          var flushCallback = this.onFlushC;
          effectiveFactory = ctx -> {
            ctx.onFlush(() -> flushCallback.accept(ctx));
            return this.factory.apply(ctx);
          };
        }
        // The found context is cached, so a second accept reuses it instead of looking it up
        // again.
        this.activeContext = parentContext.findContext(effectiveFactory, keys);
      }
      // Replays the received bytes as calls on the local API of the active context, using
      // localMeta.
      this.localMeta.makeLocal(activeContext, new DataInOutStatic(targetData));
    }
  }
  
  public final static class Out extends ClientInteractionClientStream {
    /**
     * All four deferred fields stay null for send(byte[]); serialize checks only deferredFactory
     * to choose the path.
     */
    private Consumer<RemoteApi> deferredRemoteGenerator;
    private FastMetaApi<?, ? extends RemoteApi> deferredApiMeta;
    private AFunction<MetaContext, ?> deferredFactory;
    private Object[] deferredKeys;
    
    private Out() {}
    
    public static ClientInteractionClientStream.Out send(byte[] rawData) {
      var out = new ClientInteractionClientStream.Out();
      out.data = rawData;
      return out;
    }
    
    
    /**
     * Nothing is encoded here; the generator runs only when the Out is serialized.
     */
    public static ClientInteractionClientStream.Out send(Consumer<io.aether.api.clientserverapi.ServerApiByUidClientRemote> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
      return sendWithMeta(ServerApiByUidClient.META, remoteGenerator, factory, keys);
    }
    
    private static <R extends RemoteApi> ClientInteractionClientStream.Out sendWithMeta(FastMetaApi<?, R> meta, Consumer<R> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
      var out = new ClientInteractionClientStream.Out();
      out.deferredApiMeta = meta;
      // Adapts the typed generator to the untyped field; the cast to R is unchecked.
      out.deferredRemoteGenerator = remote -> remoteGenerator.accept((R) remote);
      out.deferredFactory = factory;
      out.deferredKeys = keys;
      return out;
    }
  }
  
  public final static FastMetaType<ClientInteractionClientStream> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, ClientInteractionClientStream obj, DataOut out) {
      // An In, and an Out made from raw bytes, skip this block and write their data as it stands.
      if (obj instanceof ClientInteractionClientStream.Out o) {
        if (o.deferredFactory != null) {
          var childCtx = ctx.findContext(o.deferredFactory, o.deferredKeys);
          // The lock is held while the generator writes calls and the child's remote data is
          // drained, and finally releases it even if the generator throws.
          var childLock = childCtx.lock();
          try {
            var remoteApi = o.deferredApiMeta.makeRemote(childCtx);
            o.deferredRemoteGenerator.accept(remoteApi);
            // Overwrites data, so serializing the same Out twice runs the generator again.
            o.data = childCtx.remoteDataToArray();
          } finally {
            try {
              childLock.close();
            } catch (Exception error) {
              throw new RuntimeException("Failed to unlock deferred stream context", error);
            }
          }
        }
      }
      FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
    }
    
    @Override
    public ClientInteractionClientStream deserialize(MetaContext ctx, DataIn in) {
      // Any read failure becomes a SecurityConnectionDropException carrying the original message.
      try {
        var data = FastMeta.META_ARRAY_BYTE.deserialize(ctx, in);
        return new ClientInteractionClientStream.In(data, ctx);
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Stream error: " + e.getMessage());
      }
    }
  };
  
  /**
   * Static helpers that all fix the API meta to ServerApiByUidClient.META.
   */
  public static final class V0 {
    private V0() {
    }
    
    public static ServerApiByUidClientRemote api(MetaContext ctx) {
      return (ServerApiByUidClientRemote) ctx.makeRemote(ServerApiByUidClient.META);
    }
    
    public static ServerApiByUidClientRemote api(RemoteApi remote) {
      return (ServerApiByUidClientRemote) remote.as(ServerApiByUidClient.META);
    }
    
    public static void switchLocalApi(MetaContext ctx, ServerApiByUidClient localApi) {
      ctx.switchLocalApi(localApi, ServerApiByUidClient.META);
    }
    
    /**
     * Sets the In's fields directly and resets localMeta; this is equivalent to calling keys() on
     * it.
     */
    public static ClientInteractionClientStream.In in(In in, AFunction<MetaContext, ServerApiByUidClient> factory, Object... keys) {
      in.factory = factory;
      in.keys = keys;
      in.localMeta = ServerApiByUidClient.META;
      return in;
    }
    
    /**
     * Binds an explicit context, so accept will not use a factory or a flush callback.
     */
    public static ClientInteractionClientStream.In in(In in, MetaContext ctx) {
      in.activeContext = ctx;
      in.localMeta = ServerApiByUidClient.META;
      return in;
    }
    
    public static ClientInteractionClientStream.Out send(Consumer<io.aether.api.clientserverapi.ServerApiByUidClientRemote> remoteGenerator, AFunction<MetaContext, ?> factory, Object... keys) {
      return Out.sendWithMeta(ServerApiByUidClient.META, remoteGenerator, factory, keys);
    }
  }
}
