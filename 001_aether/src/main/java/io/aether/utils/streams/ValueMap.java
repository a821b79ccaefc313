package io.aether.utils.streams;

import io.aether.utils.AString;
import io.aether.utils.interfaces.AFunction;

/**
 * A value whose data is the wrapped value's data passed through mapper. The mapping runs once, on
 * the first data() call; every other call goes to the wrapped value.
 */
public class ValueMap<T, T2> implements Value<T2> {
    private final Value<T> self;
    private final AFunction<T, T2> mapper;
    private volatile boolean mapped;
    private T2 data;

    public ValueMap(Value<T> self, AFunction<T, T2> mapper) {
        this.self = self;
        this.mapper = mapper;
    }

    @Override
    public T2 data() {
        if (!mapped) {
            synchronized (this) {
                if (!mapped) {
                    data = mapper.apply(self.data());
                    mapped = true;
                }
            }
        }
        return data;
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
        self.toString(sb);
    }
}
