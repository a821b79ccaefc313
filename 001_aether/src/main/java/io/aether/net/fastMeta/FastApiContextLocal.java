/*
 * Context holding a typed local API and copying it into the inherited untyped localApi field.
 */
package io.aether.net.fastMeta;

import io.aether.utils.interfaces.AFunction;

public class FastApiContextLocal<LT> extends FastApiContext {
  public final LT localApi;

  public FastApiContextLocal(AFunction<FastApiContextLocal<LT>, LT> localApi) {
    // The factory gets this context while localApi is still null.
    this.localApi = localApi.apply(this);
    super.localApi = this.localApi;
  }

  public FastApiContextLocal(LT localApi) {
    this.localApi = localApi;
    super.localApi = localApi;
  }
}
