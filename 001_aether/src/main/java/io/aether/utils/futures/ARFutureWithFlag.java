/*
 * Adds a one-shot flag to the future: tryRequest returns true only for its first caller.
 */
package io.aether.utils.futures;

import java.util.concurrent.atomic.AtomicBoolean;

public class ARFutureWithFlag<T> extends ARFutureImpl<T> {
    private final AtomicBoolean request = new AtomicBoolean();

    public boolean tryRequest() {
        return request.compareAndSet(false, true);
    }
}
