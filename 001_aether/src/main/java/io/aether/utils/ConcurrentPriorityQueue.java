package io.aether.utils;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A thread-safe queue that hands out its elements in comparator order.
 */
public class ConcurrentPriorityQueue<T> extends PriorityBlockingQueue<T> {
    public ConcurrentPriorityQueue(Comparator<? super T> comparator) {
        super(11, comparator);
    }
}
