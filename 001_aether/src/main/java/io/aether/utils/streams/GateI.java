/*
 * The writable end of a stream: send pushes any Value, and sendRequestData sends a request Value.
 */
package io.aether.utils.streams;

import io.aether.utils.ToString;
import io.aether.utils.interfaces.ObjectFind;

public interface GateI<TWrite> extends ToString, ObjectFind {

    void send(Value<TWrite> data);

    default void sendRequestData() {
        send(Value.ofRequest());
    }
}
