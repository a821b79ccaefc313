package io.aether.utils.streams;

/**
 * A data value with the force flag.
 */
public class ValueOfForce<T> extends ValueOfData<T> {
    public ValueOfForce(T data) {
        super(data);
    }

    @Override
    public boolean isForce() {
        return true;
    }
}
