package io.aether.utils.streams;

import io.aether.utils.RU;
import io.aether.utils.interfaces.AFunction;

/**
 * A value whose data is the wrapped value's data passed through mapper. The mapping runs once, on
 * the first data() call; every other call goes to the wrapped value.
 */
public class ValueMap<T, T2> extends ValueProxy<T2> {
    private final AFunction<T, T2> mapper;
    private volatile boolean mapped;
    private T2 data;

    public ValueMap(Value<T> self, AFunction<T, T2> mapper) {
        super(RU.cast(self));
        this.mapper = mapper;
    }

    @Override
    public T2 data() {
        if (!mapped) {
            synchronized (this) {
                if (!mapped) {
                    data = mapper.apply(RU.cast(self.data()));
                    mapped = true;
                }
            }
        }
        return data;
    }
}
