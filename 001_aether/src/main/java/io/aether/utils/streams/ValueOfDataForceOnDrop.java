/*
 * Fixes the force flag per instance at construction, while the data and the onDrop call on success
 * come from ValueOfOnDrop.
 */
package io.aether.utils.streams;

import io.aether.utils.interfaces.AConsumer;

/**
 * ValueOfOnDrop whose force flag is given.
 */
public class ValueOfDataForceOnDrop<T> extends ValueOfOnDrop<T> {
    private final boolean force;

    public ValueOfDataForceOnDrop(T data, AConsumer<Object> onDrop, boolean force) {
        super(data, onDrop);
        this.force = force;
    }

    @Override
    public boolean isForce() {
        return force;
    }
}
