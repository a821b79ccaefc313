/*
 * Drops values that only request data and passes the rest, with the gate's inSide, to consumer; it
 * neither settles the value nor sends anything itself, so both are left to consumer. The name
 * given at construction is its whole string form.
 */
package io.aether.utils.streams;

import io.aether.utils.AString;
import io.aether.utils.interfaces.ABiConsumer;

/**
 * Acceptor handing every value except bare requests to consumer, together with the gate to reply
 * through.
 */
public class OfBiConsumer<TIn, TOut> implements AcceptorI<TOut, TIn> {
    private final String name;
    private final ABiConsumer<Value<TIn>, GateI<TOut>> consumer;

    public OfBiConsumer(String name, ABiConsumer<Value<TIn>, GateI<TOut>> consumer) {
        this.name = name;
        this.consumer = consumer;
    }

    @Override
    public void send(FGate<TIn, TOut> gate, Value<TIn> value) {
        if (!value.isOnlyRequestData()) {
            consumer.accept(value, gate.inSide);
        }
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public void toString(AString sb) {
        sb.add(name);
    }
}
