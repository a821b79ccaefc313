/*
 * Reports each owner to f before passing enter on; timeout uses this to record the owners a value
 * has entered.
 */
package io.aether.utils.streams;

import io.aether.utils.interfaces.AConsumer;

public class ValueOnEnter<T> extends ValueProxy<T> {
    private final AConsumer<Object> f;

    public ValueOnEnter(Value<T> self, AConsumer<Object> f) {
        super(self);
        this.f = f;
    }


    @Override
    public void enter(Object owner) {
        f.accept(owner);
        self.enter(owner);
    }
}
