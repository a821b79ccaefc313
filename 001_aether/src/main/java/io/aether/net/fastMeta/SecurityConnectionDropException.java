/*
 * Unchecked exception that prints itself when built; fillInStackTrace records no frames, so only
 * its message line shows.
 */
package io.aether.net.fastMeta;

public class SecurityConnectionDropException extends RuntimeException {
  public SecurityConnectionDropException(String message) {
    super(message);
    printStackTrace();
  }

  @Override
  public Throwable fillInStackTrace() {
    return this;
  }
}
