package io.aether.net.fastMeta;

/**
 * The library's unchecked exception.
 */
public class AetherException extends RuntimeException {
    public AetherException() {
    }

    public AetherException(String message) {
        super(message);
    }
}
