package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.Destroyable;

public interface RemoteApi extends Destroyable {

  MetaContext getFastMetaContext();

  default <T, R extends RemoteApi> R as(FastMetaApi<T, R> meta) {
    // Views the same context through another remote API.
    return getFastMetaContext().makeRemote(meta);
  }

  @Override
  default AFuture destroy(boolean force) {
    getFastMetaContext().close();
    return AFuture.completed();
  }

  /**
   * Flushes pending remote calls batched for this remote API context.
   */
  default void flush() {
    getFastMetaContext().flush();
  }

  /**
   * Old-generation proxies override this to flush through their context and settle sendFuture.
   */
  default void flush(AFuture sendFuture) {
    flush();
    sendFuture.tryDone();
  }

  /** @return whether the remote API context is currently active */
  default boolean isActive() {
    return getFastMetaContext().isActive();
  }

}
