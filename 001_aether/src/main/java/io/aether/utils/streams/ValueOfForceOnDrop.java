/*
 * Always reports force, and like its parent calls onDrop with the owner when success is called.
 */
package io.aether.utils.streams;

import io.aether.utils.interfaces.AConsumer;

/**
 * ValueOfOnDrop with the force flag.
 */
public class ValueOfForceOnDrop<T> extends ValueOfOnDrop<T> {
    public ValueOfForceOnDrop(T data, AConsumer<Object> onDrop) {
        super(data, onDrop);
    }

    @Override
    public boolean isForce() {
        return true;
    }
}
