package io.aether.utils.streams;

/**
 * Sets the force flag on a value.
 */
public class ValueWithForce<T> extends ValueProxy<T> {
    public ValueWithForce(Value<T> self) {
        super(self);
    }

    @Override
    public boolean isForce() {
        return true;
    }
}
