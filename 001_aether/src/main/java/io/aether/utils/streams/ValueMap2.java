package io.aether.utils.streams;

/**
 * A value carrying val as its data; every other call goes to the wrapped value.
 */
public class ValueMap2<T, T2> extends ValueMap<T, T2> {
    public ValueMap2(Value<T> self, T2 val) {
        super(self, v -> val);
    }
}
