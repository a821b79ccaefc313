package io.aether.utils.streams;

/**
 * Calls the listener, then passes the rejection on to the wrapped value.
 */
public class ValueOnReject<T> extends ValueProxy<T> {
    public interface Listener {
        void accept(Object owner, long blockId);
    }

    private final Listener task;

    public ValueOnReject(Value<T> self, Listener task) {
        super(self);
        this.task = task;
    }

    @Override
    public void reject(Object owner, long blockId) {
        task.accept(owner, blockId);
        self.reject(owner, blockId);
    }
}
