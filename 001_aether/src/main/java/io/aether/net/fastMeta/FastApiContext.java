package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;

/**
 * The old generation's context: calls queue up here and subclasses send them in flush(AFuture),
 * which the no-argument flush also goes through.
 */
public class FastApiContext extends MetaContextBase {

  @Override
  public void flush() {
    flush(AFuture.make());
  }

  @Override
  public void flush(AFuture sendFuture) {
    super.flush();
    sendFuture.tryDone();
  }
}
