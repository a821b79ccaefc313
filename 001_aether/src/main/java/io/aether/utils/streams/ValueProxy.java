/*
 * Decorator base for Value: each method hands the call to the wrapped value held in self. A
 * subclass overrides only the calls it changes and inherits plain forwarding for the rest. Because
 * a proxy is itself a Value, wrappers can be stacked, each delegating to the next.
 */
package io.aether.utils.streams;

import io.aether.utils.AString;

/**
 * Passes every call on to the wrapped value; subclasses override what they change.
 */
public class ValueProxy<T> implements Value<T> {
    /**
     * The wrapped value. It is protected so that overriding subclasses can forward to it after
     * doing their own step.
     */
    protected final Value<T> self;

    public ValueProxy(Value<T> self) {
        this.self = self;
    }

    @Override
    public T data() {
        return self.data();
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
