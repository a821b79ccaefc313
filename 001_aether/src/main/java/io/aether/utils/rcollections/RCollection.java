/*
 * Implementations supply forAdd, forRemove and the primitive operations, and the defaults build
 * retainAll, clear, removeAll and addAll from them. map derives a converting view that shares the
 * source's storage and re-fires its events. of wraps a plain collection in RCollectionBySrc unless
 * it is already observable.
 */
package io.aether.utils.rcollections;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.ToString;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.slots.EventConsumer;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * A Collection whose changes can be observed: forAdd reports added elements and forRemove removed
 * ones. The bulk operations go element by element through add and remove, so they fire the same
 * events.
 */
public interface RCollection<T> extends Collection<T>, ToString {

    EventConsumer<T> forAdd();

    EventConsumer<T> forRemove();

    @Override
    default boolean retainAll(@NotNull Collection<?> c) {
        boolean res = false;
        // Iterates a toArray snapshot rather than the live collection, so removing inside the loop
        // cannot disturb the iteration; res is true if any single remove succeeded.
        for (Object e : toArray()) {
            if (!c.contains(e)) {
                res |= remove(e);
            }
        }
        return res;
    }

    @Override
    default void clear() {
        // Removes element by element so each removal goes through remove and can fire its event;
        // elements added after the snapshot stay.
        for (Object e : toArray()) {
            remove(e);
        }
    }

    @Override
    default boolean addAll(@NotNull Collection<? extends T> c) {
        boolean res = false;
        // Every element of c is offered even after a failed add; the result is true if at least
        // one add changed the collection.
        for (T e : c) {
            res |= add(e);
        }
        return res;
    }

    @Override
    default boolean containsAll(@NotNull Collection<?> c) {
        for (Object e : c) {
            if (!contains(e)) return false;
        }
        return true;
    }

    @Override
    default boolean removeAll(@NotNull Collection<?> c) {
        boolean res = false;
        for (Object e : toArray()) {
            if (c.contains(e)) {
                res |= remove(e);
            }
        }
        return res;
    }

    /**
     * A live view over this collection. f converts reads, and back converts writes and lookups.
     */
    default <T2> RCollection<T2> map(AFunction<T, T2> f, AFunction<T2, T> back) {
        RCollection<T> self = this;
        return new RCollection<T2>() {
            // The view keeps its own event lists, fed by listeners registered on the source once,
            // when the view is built; those listeners refer to the view, so the source keeps it
            // reachable.
            final EventConsumer<T2> forAdd = new EventConsumer<>();
            final EventConsumer<T2> forRemove = new EventConsumer<>();

            {
                // The view's events are the source's, converted with f.
                self.forAdd().add(v -> forAdd.fire(f.apply(v)));
                self.forRemove().add(v -> forRemove.fire(f.apply(v)));
            }

            @Override
            public AString toAString(AString sb) {
                boolean first = true;
                for (T2 e : this) {
                    if (first) {
                        first = false;
                    } else {
                        sb.add(", ");
                    }
                    sb.add(e);
                }
                return sb;
            }

            @Override
            public String toString() {
                return toString2();
            }

            @Override
            public EventConsumer<T2> forAdd() {
                return forAdd;
            }

            @Override
            public EventConsumer<T2> forRemove() {
                return forRemove;
            }

            @Override
            public int size() {
                return self.size();
            }

            @Override
            public boolean isEmpty() {
                return self.isEmpty();
            }

            @Override
            public boolean contains(Object o) {
                // Lookups go through back, so contains(x) matches only if back(x) equals a stored
                // source element.
                return self.contains(back.apply(RU.cast(o)));
            }

            @NotNull
            @Override
            public Iterator<T2> iterator() {
                Iterator<T> it = self.iterator();
                return new Iterator<T2>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public T2 next() {
                        // Each next converts with f afresh; this iterator has no remove, so
                        // Iterator's default remove throws UnsupportedOperationException.
                        return f.apply(it.next());
                    }
                };
            }

            @NotNull
            @Override
            public Object @NotNull [] toArray() {
                // The bulk defaults iterate this array, so their removals pass each converted
                // element through back into the source.
                return Flow.flow(self).map(f).toArray();
            }

            @NotNull
            @Override
            public <T5> T5 @NotNull [] toArray(@NotNull T5 @NotNull [] a) {
                return Flow.flow(self).map(f).toList().toArray(a);
            }

            @Override
            public boolean add(T2 t2) {
                // The source fires its own forAdd with back(t2), which the view re-fires through
                // f, so a view listener receives f(back(t2)).
                return self.add(back.apply(t2));
            }

            @Override
            public boolean remove(Object o) {
                return self.remove(back.apply(RU.cast(o)));
            }
        };
    }

    /**
     * A collection that is already an RCollection is returned as is. Any other is wrapped, not
     * copied.
     */
    static <E> RCollection<E> of(Collection<E> src) {
        // Returning the instance itself keeps its existing listeners attached; a plain collection
        // gets a wrapper whose events fire only for changes made through the wrapper.
        if (src instanceof RCollection) {
            return RU.cast(src);
        }
        return new RCollectionBySrc<E>(src);
    }
}
