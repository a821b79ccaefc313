/*
 * Keeps fired values in a queue, so a listener added later still receives values that were waiting
 * there, and fire hands batches of queued values to the current listeners.
 */
package io.aether.utils.slots;

import io.aether.utils.RU;
import io.aether.utils.TaskConsumer;
import io.aether.utils.interfaces.AConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventConsumerWithQueue<T> extends EventConsumer<T> {
    final Queue<T> queue = new ConcurrentLinkedQueue<>();

    @Override
    public void add(AConsumer<T> listener) {
        listeners.add(listener);
        // A new listener is given the values currently waiting in the queue.
        RU.readAll(queue, listener);
    }

    @Override
    public void fire(T v) {
        queue.add(v);
        Iterator<AConsumer<T>> it1 = listeners.iterator();
        if (it1.hasNext()) {
            // Queued values are read into this batch, and each listener then gets every value in
            // the batch in queue order.
            ObjectArrayList<T> qq = new ObjectArrayList<>();
            RU.readAll(queue, qq::add);
            while (it1.hasNext()) {
                var l = it1.next();
                for (T q : qq) {
                    l.accept(q);
                }
                // Drops listeners that are executed TaskConsumers or weak consumers whose referent
                // is gone.
                if ((l instanceof TaskConsumer<?> && ((TaskConsumer<?>) l).isExecuted())
                        || (l instanceof AConsumer.Weak<?> && ((AConsumer.Weak<?>) l).isEmptyRef()))
                    it1.remove();
            }
        }
    }
}
