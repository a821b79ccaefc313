/*
 * Decides whether to accept a connection from its URI and data.
 */
package io.aether.net.fastMeta;

import java.net.URI;

@FunctionalInterface
public interface ConnectionFilter {
  boolean accept(URI uri, byte[] data);
}
