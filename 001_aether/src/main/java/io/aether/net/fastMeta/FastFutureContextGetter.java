package io.aether.net.fastMeta;

/**
 * Exposes a FastFutureContext through getFastFutureContext.
 */
public interface FastFutureContextGetter {
  FastFutureContext getFastFutureContext();
}
