package io.aether.utils.slots;

import io.aether.utils.TaskConsumer;
import io.aether.utils.interfaces.AConsumer;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A list of listeners that each fired value is handed to, in the order they were added.
 */
public class EventConsumer<T> {
    protected final Collection<AConsumer<T>> listeners = new ConcurrentLinkedQueue<>();

    public void add(AConsumer<T> listener) {
        listeners.add(listener);
    }

    public void remove(AConsumer<T> listener) {
        listeners.remove(listener);
    }

    /**
     * The task runs for the next fired value only.
     */
    public void once(TaskConsumer<T> task) {
        add(task);
    }

    /**
     * Spent one-shot tasks and weak listeners whose referent is gone are dropped after delivery.
     */
    public void fire(T v) {
        Iterator<AConsumer<T>> it = listeners.iterator();
        while (it.hasNext()) {
            var l = it.next();
            l.accept(v);
            if ((l instanceof TaskConsumer<?> && ((TaskConsumer<?>) l).isExecuted())
                    || (l instanceof AConsumer.Weak<?> && ((AConsumer.Weak<?>) l).isEmptyRef()))
                it.remove();
        }
    }
}
