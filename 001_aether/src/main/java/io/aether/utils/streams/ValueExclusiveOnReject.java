/*
 * Wraps a value so that a rejection goes to the listener instead of the wrapped value, which never
 * sees reject; the rest is inherited from ValueProxy.
 */
package io.aether.utils.streams;

public class ValueExclusiveOnReject<T> extends ValueProxy<T> {
    public interface Listener {
        void accept(Object owner, long errId);
    }

    private final Listener task;

    public ValueExclusiveOnReject(Value<T> self, Listener task) {
        super(self);
        this.task = task;
    }

    @Override
    public String toString() {
        return toString2();
    }


    @Override
    public void reject(Object owner, long errId) {
        task.accept(owner, errId);
    }
}
