package io.aether.utils.streams;

/**
 * Sets the close flag on a value.
 */
public class ValueWithClose<T> extends ValueProxy<T> {
    public ValueWithClose(Value<T> self) {
        super(self);
    }

    @Override
    public boolean isClose() {
        return true;
    }
}
