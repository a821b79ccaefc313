/*
 * Defines a set that publishes additions and removals as events, with ways to sync it with other
 * sets and maps. toMap and map(f) feed a separate collection from this set's events. The two link
 * methods join two sets both ways and merge their contents. map(f, back) returns a converted view,
 * and of adapts a plain Set.
 */
package io.aether.utils.rcollections;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.slots.EventConsumer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface RSet<T> extends RCollection<T>, Set<T> {
    @Override
    default boolean retainAll(@NotNull Collection<?> c) {
        return RCollection.super.retainAll(c);
    }


    /**
     * Makes this set equal to s and reports whether anything changed. For example, if this is
     * {1,2} and s is {2,3}: addAll adds 3 and returns true, and the loop then removes 1, leaving
     * {2,3} and returning true.
     */
    default boolean addAndRemove(Set<T> s) {
        boolean res = addAll(s);

        Iterator<T> t = iterator();
        while (t.hasNext()) {
            if (!s.contains(t.next())) {
                // Removing through the iterator keeps the walk valid while elements are dropped.
                t.remove();
                res = true;
            }
        }

        return res;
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
     * Returns a map keyed by keyGetter that stays in step with this set in both directions.
     * Changes made after this call flow each way, but elements already in the set are not copied
     * into the map.
     */
    default <K> RMap<K, T> toMap(AFunction<T, K> keyGetter) {
        RMap<K, T> res = RCol.map();
        this.forAdd().add(v -> res.put(keyGetter.apply(v), v));
        this.forRemove().add(v -> res.remove(keyGetter.apply(v)));

        res.forUpdate().add(e -> {
            // A map update adds the new value and then removes the old one. A null on either side
            // is skipped, so the first put of a key only adds.
            if (e.newValue != null) {
                this.add(e.newValue);
            }
            if (e.oldValue != null) {
                this.remove(e.oldValue);
            }
        });
        res.forRemove().add(e -> {
            if (e.getValue() != null) {
                this.remove(e.getValue());
            }
        });
        return res;
    }


    /**
     * Joins this set to other through converters, forwarding each add and remove both ways. Then
     * it copies other into this set, and this set, now merged, into other.
     */
    default <T2> void link(RSet<T2> other, AFunction<T, T2> f, AFunction<T2, T> back) {
        forAdd().add(v -> other.add(f.apply(v)));
        forRemove().add(v -> other.remove(f.apply(v)));
        other.forAdd().add(v -> add(back.apply(v)));
        other.forRemove().add(v -> remove(back.apply(v)));
        for (T2 e : other) {
            this.add(back.apply(e));
        }
        for (T e : this) {
            other.add(f.apply(e));
        }
    }

    /**
     * The same two-way join without conversion; after the two addAll calls both sets hold the
     * union.
     */
    default void link(RSet<T> other) {
        this.forAdd().add(e -> other.add(e));
        this.forRemove().add(e -> other.remove(e));
        other.forAdd().add(e -> this.add(e));
        other.forRemove().add(e -> this.remove(e));
        this.addAll(other);
        other.addAll(this);
    }

    @NotNull
    @Override
    default <T2> RSet<T2> map(AFunction<T, T2> f, AFunction<T2, T> back) {
        RSet<T> self = this;
        return new RSet<T2>() {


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


            final EventConsumer<T2> forAdd = new EventConsumer<>();
            final EventConsumer<T2> forRemove = new EventConsumer<>();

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
     * Unlike the two-argument map, this returns a separate set that only receives this set's
     * changes made after the call. Existing elements are not copied, and nothing flows back.
     */
    default <T2> RSet<T2> map(AFunction<T, T2> f) {
        RSet<T2> res = RCol.set();
        this.forAdd().add(v -> res.add(f.apply(v)));
        this.forRemove().add(v -> res.remove(f.apply(v)));
        return res;
    }

    /**
     * Returns src itself when it already is an RSet. Otherwise it wraps src in RSetBySrc.
     */
    static <E> RSet<E> of(Set<E> src) {
        if (src instanceof RSet) {
            return RU.cast(src);
        }
        return new RSetBySrc<E>(src);
    }
}
