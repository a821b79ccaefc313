/*
 * Uses a BufferPool for output buffers, falling back to the shared DataInOut pool when the pool
 * returns null, and releases buffers back to the BufferPool. The constructors take the pool, and
 * the second one also passes the period and size settings to AutoFlushContext. Child contexts it
 * creates acquire and release through the same pool, without that fallback.
 */
package io.aether.net.fastMeta;

import io.aether.utils.BufferPool;
import io.aether.utils.Destroyer;
import io.aether.utils.dataio.DataInOut;

public class PooledAutoFlushContext extends AutoFlushContext {
  private final BufferPool bufferPool;

  public PooledAutoFlushContext(Destroyer destroyer, BufferPool bufferPool) {
    this.bufferPool = bufferPool;
  }

  public PooledAutoFlushContext(Destroyer destroyer, BufferPool bufferPool, long minPeriodMs, long maxPeriodMs, int maxSize) {
    super(minPeriodMs, maxPeriodMs, maxSize);
    this.bufferPool = bufferPool;
  }

  @Override
  protected DataInOut acquireDataOut() {
    DataInOut buf = bufferPool.acquire();
    return buf != null ? buf : super.acquireDataOut();
  }

  @Override
  protected void releaseDataOut(DataInOut out) {
    bufferPool.release(out);
  }

  @Override
  protected MetaContextBase createChildContext() {
    BufferPool pool = bufferPool;
    return new MetaContextBase() {
      @Override
      protected DataInOut acquireDataOut() {
        return pool.acquire();
      }

      @Override
      protected void releaseDataOut(DataInOut out) {
        pool.release(out);
      }
    };
  }
}
