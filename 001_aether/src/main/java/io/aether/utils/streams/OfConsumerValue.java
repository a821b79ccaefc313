/*
 * Drops values that only request data and passes each remaining value whole to consumer; the gate
 * argument is not used. A failure inside consumer goes through AConsumer.accept to RU.error
 * instead of out of send. The name is its whole string form.
 */
package io.aether.utils.streams;

import io.aether.utils.AString;
import io.aether.utils.interfaces.AConsumer;

/**
 * Acceptor handing every value except bare requests to consumer, which settles it.
 */
public class OfConsumerValue<TIn, TOut> implements AcceptorI<TOut, TIn> {
    private final String name;
    private final AConsumer<Value<TIn>> consumer;

    public OfConsumerValue(String name, AConsumer<Value<TIn>> consumer) {
        this.name = name;
        this.consumer = consumer;
    }

    @Override
    public void send(FGate<TIn, TOut> gate, Value<TIn> value) {
        if (!value.isOnlyRequestData()) {
            consumer.accept(value);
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
