/*
 * Keeps a thread-safe 64-bit counter that starts at a random value from one shared SecureRandom
 * and is advanced atomically on each request.
 */
package io.aether.crypto.sodium;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public class Nonce {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AtomicLong nonce;

    public Nonce() {
        this(RANDOM.nextLong());
    }

    Nonce(long initialValue) {
        nonce = new AtomicLong(initialValue);
    }

    public long incAndGet() {
        return nonce.incrementAndGet();
    }
}
