package io.aether.utils.streams;

import java.util.Collection;

/**
 * A data value built from other values (for example the chunks of one packet): its success or
 * reject settles every sub-value the same way.
 */
public class ValueWithSubValues<T> extends ValueOfData<T> {
    private final boolean force;
    private final Collection<Value<?>> subValues;

    public ValueWithSubValues(T data, boolean force, Collection<Value<?>> subValues) {
        super(data);
        this.force = force;
        this.subValues = subValues;
    }

    @Override
    public boolean isForce() {
        return force;
    }

    @Override
    public void success(Object owner) {
        for (Value<?> v : subValues) {
            v.success(owner);
        }
    }

    @Override
    public void reject(Object owner, long blockId) {
        for (Value<?> v : subValues) {
            v.reject(owner, blockId);
        }
    }
}
