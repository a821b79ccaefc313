/*
 * Defines a queue that publishes additions and removals as events. Its bulk methods are routed
 * explicitly to RCollection's default versions. link mirrors two queues through a per-thread guard
 * so a copied element does not return to its source. map returns a converted view that forwards
 * reads and writes to the source queue, and of adapts a plain Queue.
 */
package io.aether.utils.rcollections;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.slots.EventConsumer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface RQueue<T> extends RCollection<T>, Queue<T> {
    @Override
    default boolean retainAll(@NotNull Collection<?> c) {
        // retainAll, clear, addAll, containsAll and removeAll all delegate explicitly to
        // RCollection's defaults.
        return RCollection.super.retainAll(c);
    }


    @Override
    default void clear() {
        RCollection.super.clear();
    }

    @Override
    default boolean addAll(@NotNull Collection<? extends T> c) {
        return RCollection.super.addAll(c);
    }

    @Override
    default boolean containsAll(@NotNull Collection<?> c) {
        return RCollection.super.containsAll(c);
    }

    @Override
    default boolean removeAll(@NotNull Collection<?> c) {
        return RCollection.super.removeAll(c);
    }

    /**
     * f converts elements from this queue to other, and back converts them the other way. Each add
     * or remove is copied to the opposite queue. The listeners are installed before the initial
     * merge, and that merge runs with the guard already set.
     */
    default <T2> void link(RQueue<T2> other, AFunction<T, T2> f, AFunction<T2, T> back) {
        // Marks the thread that is copying, so the copy does not come back to its source.
        ThreadLocal<boolean[]> guard = ThreadLocal.withInitial(() -> new boolean[1]);
        Consumer<Runnable> copy = c -> {
            boolean[] busy = guard.get();
            // For example, adding x here fires forAdd, and copy sets the flag and calls
            // other.add(f(x)). That fires other's forAdd, whose copy sees the flag set and
            // returns, so x is not added here again. The flag is per thread, so only re-entry on
            // the same thread is stopped.
            if (busy[0]) return;
            busy[0] = true;
            try { c.run(); } finally { busy[0] = false; }
        };
        forAdd().add(v -> copy.accept(() -> other.add(f.apply(v))));
        forRemove().add(v -> copy.accept(() -> other.remove(f.apply(v))));
        other.forAdd().add(v -> copy.accept(() -> add(back.apply(v))));
        other.forRemove().add(v -> copy.accept(() -> remove(back.apply(v))));
        // The flag is set around the initial copy so the adds below fire no cross-copies. The
        // finally block clears it even if a converter throws.
        boolean[] busy = guard.get();
        busy[0] = true;
        try {
            for (T2 e : other) {
                this.add(back.apply(e));
            }
            for (T e : this) {
                other.add(f.apply(e));
            }
        } finally {
            busy[0] = false;
        }
    }

    @NotNull
    @Override
    default <T2> RQueue<T2> map(AFunction<T, T2> f, AFunction<T2, T> back) {
        RQueue<T> self = this;
        return new RQueue<T2>() {


            final EventConsumer<T2> forAdd = new EventConsumer<>();
            final EventConsumer<T2> forRemove = new EventConsumer<>();

            @Override
            public AString toAString(AString sb) {
                sb.add("queue ").add(size()).add(" (");
                boolean first = true;
                for (T2 e : this) {
                    if (first) {
                        first = false;
                    } else {
                        sb.add(", ");
                    }
                    sb.add(e);
                }
                sb.add(")");
                return sb;
            }

            @Override
            public String toString() {
                return toString2();
            }

            @Override
            public boolean offer(T2 t2) {
                return self.offer(back.apply(t2));
            }

            @Override
            public T2 remove() {
                return f.apply(self.remove());
            }

            @Override
            public T2 poll() {
                // An empty source returns null from poll, and that null is passed on without
                // calling f. peek handles it the same way. remove and element apply f to what the
                // source returns.
                T v = self.poll();
                if (v == null) {
                    return null;
                }
                return f.apply(v);
            }

            @Override
            public T2 element() {
                return f.apply(self.element());
            }

            @Override
            public T2 peek() {
                T v = self.peek();
                if (v == null) {
                    return null;
                }
                return f.apply(v);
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
                        return f.apply(it.next());
                    }
                };
            }

            @NotNull
            @Override
            public Object @NotNull [] toArray() {
                // Both toArray methods convert a snapshot of the source with f through Flow.
                return Flow.flow(self).map(f).toArray();
            }

            @NotNull
            @Override
            public <T5> T5 @NotNull [] toArray(@NotNull T5 @NotNull [] a) {
                return Flow.flow(self).map(f).toList().toArray(a);
            }

            @Override
            public boolean add(T2 t2) {
                return self.add(back.apply(t2));
            }

            @Override
            public boolean remove(Object o) {
                return self.remove(back.apply(RU.cast(o)));
            }

        };
    }

    /**
     * Returns src itself when it already is an RQueue. Otherwise it wraps src in RQueueBySrc.
     */
    static <E> RQueue<E> of(Queue<E> src) {
        if (src instanceof RQueue) {
            return RU.cast(src);
        }
        return new RQueueBySrc<E>(src);
    }
}
