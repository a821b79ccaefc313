package io.aether.net.fastMeta;

/**
 * Exposes a MetaContext through getFastFutureContext.
 */
public interface FastFutureContextGetter {
  MetaContext getFastFutureContext();
}
