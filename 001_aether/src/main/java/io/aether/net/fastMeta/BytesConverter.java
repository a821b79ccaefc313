/*
 * Maps a byte array to a new byte array.
 */
package io.aether.net.fastMeta;

public interface BytesConverter {
  byte[] apply(byte[] bytes);
}
