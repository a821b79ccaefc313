/*
 * A lazy packet that exposes a key through collapsibleKey.
 */
package io.aether.net.fastMeta;

public interface CollapsiblePacket extends LazyPacket {
  Object collapsibleKey();
}
