/*
 * Unchecked exception for a failed encryption, with an optional message.
 */
package io.aether.crypto;

public class EncryptException extends RuntimeException {
    public EncryptException() {
    }

    public EncryptException(String message) {
        super(message);
    }
}
