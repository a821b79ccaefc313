package io.aether.utils.streams;

import io.aether.utils.AString;

/**
 * A value carrying val as its data; every other call goes to the wrapped value.
 */
public class ValueMap2<T, T2> implements Value<T2> {
    private final Value<T> self;
    private final T2 val;

    public ValueMap2(Value<T> self, T2 val) {
        this.self = self;
        this.val = val;
    }

    @Override
    public T2 data() {
        return val;
    }

    @Override
    public int priority() {
        return self.priority();
    }

    @Override
    public boolean isForce() {
        return self.isForce();
    }

    @Override
    public boolean isRequestData() {
        return self.isRequestData();
    }

    @Override
    public long getRequestDataId() {
        return self.getRequestDataId();
    }

    @Override
    public boolean isClose() {
        return self.isClose();
    }

    @Override
    public boolean isData() {
        return self.isData();
    }

    @Override
    public void success(Object owner) {
        self.success(owner);
    }

    @Override
    public void enter(Object owner) {
        self.enter(owner);
    }

    @Override
    public void reject(Object owner, long blockId) {
        self.reject(owner, blockId);
    }

    @Override
    public void toString(AString sb) {
        sb.add(val);
    }
}
