/*
 * Forwards reads and writes to the wrapped collection and fires an event only after the source
 * reports a change. Events come from add, remove and the iterator's remove; the bulk operations
 * reach them through the RCollection defaults. toArray returns whatever the source returns.
 */
package io.aether.utils.rcollections;

import io.aether.utils.RU;
import io.aether.utils.slots.EventConsumer;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps a plain Collection as an RCollection. Successful adds fire forAdd, and removals, also those
 * through the iterator, fire forRemove.
 */
public class RCollectionBySrc<E> implements RCollection<E> {
    protected final Collection<E> src;
    private final EventConsumer<E> forAdd = new EventConsumer<>();
    private final EventConsumer<E> forRemove = new EventConsumer<>();

    public RCollectionBySrc(Collection<E> src) {
        this.src = src;
    }

    @Override
    public EventConsumer<E> forAdd() {
        return forAdd;
    }

    @Override
    public EventConsumer<E> forRemove() {
        return forRemove;
    }

    @Override
    public int size() {
        return src.size();
    }

    @Override
    public boolean isEmpty() {
        return src.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return src.contains(o);
    }

    @NotNull
    @Override
    public Iterator<E> iterator() {
        Iterator<E> it = src.iterator();
        return new Iterator<E>() {
            // last holds the element from the latest next so the iterator's remove can report it;
            // the source iterator decides whether remove is allowed, and the event fires only if
            // that call returns without throwing.
            E last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                return last = it.next();
            }

            @Override
            public void remove() {
                it.remove();
                forRemove.fire(last);
            }
        };
    }

    @NotNull
    @Override
    public Object @NotNull [] toArray() {
        return src.toArray();
    }

    @NotNull
    @Override
    public <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
        return src.toArray(a);
    }

    @Override
    public boolean add(E e) {
        if (src.add(e)) {
            forAdd.fire(e);
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(Object o) {
        // The event carries the argument o, not the stored element; when the source compares by
        // equals these may be different objects.
        if (src.remove(o)) {
            forRemove.fire(RU.cast(o));
            return true;
        }
        return false;
    }
}
