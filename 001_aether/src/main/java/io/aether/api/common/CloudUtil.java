/*
 * Supplies one shared empty Cloud, built from a zero-length short array.
 */
package io.aether.api.common;

public interface CloudUtil {

  static final Cloud EMPTY = new Cloud(new short[0]);

  static Cloud of() {
    return EMPTY;
  }

}
