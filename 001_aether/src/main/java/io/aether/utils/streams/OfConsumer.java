package io.aether.utils.streams;

import io.aether.utils.AString;
import io.aether.utils.interfaces.AConsumer;

/**
 * Acceptor handing the data of each data value to consumer, then settling the value with success.
 * Values without data are ignored.
 */
public class OfConsumer<TIn, TOut> implements AcceptorI<TOut, TIn> {
    private final AConsumer<TIn> consumer;
    private final String name;

    public OfConsumer(AConsumer<TIn> consumer, String name) {
        this.consumer = consumer;
        this.name = name;
    }

    @Override
    public void send(FGate<TIn, TOut> gate, Value<TIn> value) {
        if (value.isData()) {
            consumer.accept(value.data());
            value.success(this);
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
