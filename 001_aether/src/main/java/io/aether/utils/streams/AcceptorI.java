/*
 * Receives each value entering an FGate; the gate's constructor passes itself to setFGate.
 */
package io.aether.utils.streams;

import io.aether.utils.ToString;
import io.aether.utils.interfaces.ObjectFind;

public interface AcceptorI<TRead, TWrite> extends ToString, ObjectFind {
    void send(FGate<TWrite, TRead> gate, Value<TWrite> value);

    default void setFGate(FGate<TWrite, TRead> g) {

    }
}
