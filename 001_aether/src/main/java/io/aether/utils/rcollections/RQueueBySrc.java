/*
 * Adds queue operations on the same source object, kept a second time as a Queue. offer and poll
 * fire only when they change the queue; remove fires after queue.remove returns, so an empty queue
 * throws before any event. element and peek fire nothing.
 */
package io.aether.utils.rcollections;

import java.util.Queue;

/**
 * Wraps a plain Queue as an RQueue. offer fires forAdd; poll and remove fire forRemove.
 */
public class RQueueBySrc<E> extends RCollectionBySrc<E> implements RQueue<E> {
    private final Queue<E> queue;

    public RQueueBySrc(Queue<E> src) {
        super(src);
        this.queue = src;
    }

    @Override
    public boolean offer(E e) {
        if (queue.offer(e)) {
            forAdd().fire(e);
            return true;
        }
        return false;
    }

    @Override
    public E remove() {
        E res = queue.remove();
        forRemove().fire(res);
        return res;
    }

    @Override
    public E poll() {
        E res = queue.poll();
        if (res != null) {
            forRemove().fire(res);
        }
        return res;
    }

    @Override
    public E element() {
        return queue.element();
    }

    @Override
    public E peek() {
        return queue.peek();
    }
}
