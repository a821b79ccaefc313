package io.aether.utils.streams;

import io.aether.utils.interfaces.AConsumer;

/**
 * A data value that calls onDrop with the owner on success.
 */
public class ValueOfOnDrop<T> extends ValueOfData<T> {
    private final AConsumer<Object> onDrop;

    public ValueOfOnDrop(T data, AConsumer<Object> onDrop) {
        super(data);
        this.onDrop = onDrop;
    }

    @Override
    public void success(Object owner) {
        onDrop.accept(owner);
    }
}
