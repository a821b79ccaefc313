/*
 * Unchecked exception for a failed decryption, with an optional message.
 */
package io.aether.crypto;

public class DecryptException extends RuntimeException {
    public DecryptException() {
    }

    public DecryptException(String message) {
        super(message);
    }
}
