/*
 * Keeps weak references in a concurrent queue and prunes cleared ones lazily: remove and the
 * iterator unlink any reference whose referent is gone as they pass it. size and isEmpty are built
 * on the iterator, so each call also prunes, and size walks every entry.
 */
package io.aether.utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe collection that holds its elements weakly. Elements that have been collected are
 * skipped and dropped.
 */
public class WeakCollection<T> implements Iterable<T> {
    private final ConcurrentLinkedQueue<WeakReference<T>> refs = new ConcurrentLinkedQueue<>();

    public void add(T value) {
        refs.add(new WeakReference<>(value));
    }

    public boolean remove(T value) {
        // A cleared reference met before the match is unlinked on the way; the scan stops at the
        // first element equal to value, so only one of several equal elements is removed.
        Iterator<WeakReference<T>> it = refs.iterator();
        while (it.hasNext()) {
            T v = it.next().get();
            if (v == null) {
                it.remove();
            } else if (Objects.equals(v, value)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public int size() {
        int res = 0;
        for (T ignored : this) res++;
        return res;
    }

    public boolean isEmpty() {
        return !iterator().hasNext();
    }

    @Override
    public Iterator<T> iterator() {
        Iterator<WeakReference<T>> it = refs.iterator();
        return new Iterator<>() {
            T next;

            @Override
            public boolean hasNext() {
                // Looks ahead until a live referent turns up and holds it strongly in next, so it
                // cannot be collected between hasNext and next.
                while (next == null && it.hasNext()) {
                    next = it.next().get();
                    if (next == null) it.remove();
                }
                return next != null;
            }

            @Override
            public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                T res = next;
                next = null;
                return res;
            }
        };
    }
}
