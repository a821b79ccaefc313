/*
 * Defines a lazy, single-pass sequence that is both an Iterator and an Iterable whose iterator()
 * is itself, so any loop or terminal call consumes it. Static flow(...) factories adapt arrays,
 * collections, maps, iterators and null-terminated suppliers, return the shared EMPTY instance for
 * empty input, and hand primitive arrays and fastutil containers to FlowInt, FlowLong, FlowShort
 * and FlowByte. Intermediate operations such as map, filter, skip, limit and the flatMap family
 * wrap the current flow in an anonymous Flow that pulls from it on demand. Terminal operations
 * such as count, toArray, toList, join and the toMap variants drain it. Wrappers share their
 * source's cursor, so a flow should be consumed through only one chain, and wrappers that buffer a
 * lookahead expect hasNext before each next.
 */
package io.aether.utils.flow;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.ABiPredicate;
import io.aether.utils.interfaces.AComparator;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.AFunctionO2Array;
import io.aether.utils.interfaces.AFunctionO2Bool;
import io.aether.utils.interfaces.AFunctionO2I;
import io.aether.utils.interfaces.AFunctionO2Iterable;
import io.aether.utils.interfaces.AFunctionO2Iterator;
import io.aether.utils.interfaces.AFunctionO2L;
import io.aether.utils.interfaces.AFunctionO2S;
import io.aether.utils.interfaces.AFunctionO2Stream;
import io.aether.utils.interfaces.APredicate;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplier;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterable;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectImmutableList;
import it.unimi.dsi.fastutil.objects.ObjectIterators;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Flow<T> extends Iterator<T>, Iterable<T> {
    /**
     * Shared source of random indexes for the array-backed flow's random() and the default
     * random().
     */
    Random RANDOM = new Random();
    /**
     * Shared empty flow returned by flow() and by factories given empty input; it keeps no per-use
     * state, so one instance serves every element type through RU.cast, and most operations return
     * this, a constant or a fresh empty container.
     */
    Flow<?> EMPTY = new FlowCompleted<>() {
        @Override
        public int count() {
            return 0;
        }

        @Override
        public Object random() {
            return null;
        }

        @Override
        public @NotNull List<Object> toList() {
            return new ObjectArrayList<>(0);
        }

        @Override
        public @NotNull Set<Object> toSet() {
            return new ObjectOpenHashSet<>();
        }

        @Override
        public String join() {
            return "";
        }

        @Override
        public void to(AConsumer<Object> consumer) {

        }

        @Override
        public @NotNull <K, V> Map<K, V> toMap(AFunction<Object, K> keyFactory, AFunction<Object, V> valFactory) {
            return new Object2ObjectOpenHashMap<>();
        }

        @Override
        public @NotNull Object[] toArray(@NotNull Class<? super Object> arrayType) {
            // Array.newInstance keeps the requested component type even at length zero, so callers
            // can cast the result to their element array type.
            return RU.cast(Array.newInstance(arrayType, 0));
        }

        @Override
        public @NotNull Object[] toArray() {
            return new Object[0];
        }

        @Override
        public @NotNull Iterator<Object> iterator() {
            return RU.cast(ObjectIterators.EMPTY_ITERATOR);
        }

        @Override
        public boolean anyMatch(APredicate<Object> p) {
            return false;
        }

        @Override
        public boolean noneMatch(APredicate<Object> p) {
            return true;
        }

        @Override
        public boolean noneMatchObj(Object p) {
            return true;
        }

        @Override
        public boolean anyMatchObj(Object p) {
            return false;
        }

        @Override
        public Flow<Object> skip(int count) {
            return this;
        }

        @Override
        public Flow<Object> limit(int i) {
            return this;
        }

        @Override
        public Object getFirstOrNull(APredicate<Object> p) {
            return null;
        }

        @Override
        public void run() {

        }

        @Override
        public Flow<Object> ifError(AFunction<Throwable, Object> f) {
            return this;
        }

        @Override
        public String joinD() {
            return "";
        }

        @Override
        public String joinN() {
            return "";
        }

        @Override
        public Flow<Object> reverse() {
            return this;
        }

        @Override
        public @NotNull Flow<Object> filterNotNull() {
            return this;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void forEach(Consumer<? super Object> action) {

        }

        @Override
        public void forEachRemaining(Consumer<? super Object> action) {

        }

        @Override
        public boolean allMatch(APredicate<Object> p) {
            return true;
        }

        @Override
        public @NotNull <E> Flow<E> map(@NotNull AFunction<Object, E> f) {
            return RU.cast(this);
        }

        @Override
        public @NotNull Flow<Object> apply(AConsumer<Object> c) {
            return this;
        }

        @Override
        public Flow<Object> addAllEls(Object... values) {
            // Nothing comes before the values, so the result is a flow over the values alone;
            // flow(T[]) maps a null or empty array back to EMPTY.
            return Flow.flow(values);
        }

        @Override
        public @NotNull <E> Flow<E> flatMap1(@NotNull AFunctionO2Iterable<Object, E> f) {
            return RU.cast(this);
        }

        @Override
        public @NotNull <E> Flow<E> flatMap2(@NotNull AFunctionO2Array<Object, E> f) {
            return RU.cast(this);
        }

        @Override
        public void foreach(AConsumer<Object> c) {

        }

        @Override
        public @NotNull <E> Flow<E> flatMap3(@NotNull AFunctionO2Stream<Object, E> f) {
            return RU.cast(this);
        }

        @Override
        public @NotNull <E> Flow<E> flatMap4(@NotNull AFunctionO2Iterator<Object, E> f) {
            return RU.cast(this);
        }

        @Override
        public @NotNull <E> Flow<E> flatMap(@NotNull ABiConsumer<Object, AConsumer<E>> f) {
            return RU.cast(this);
        }

        @Override
        public <E extends Collection<Object>> E toCollection(@NotNull E collection) {
            return collection;
        }

        @Override
        public @NotNull Flow<Object> filter(@Nullable APredicate<Object> predicate) {
            return this;
        }

        @Override
        public @NotNull Flow<Object> filterNot(@Nullable APredicate<Object> predicate) {
            return this;
        }

        @Override
        public @NotNull <E> Flow<E> filterByType(@NotNull Class<E> type) {
            return RU.cast(this);
        }

        @Override
        public @NotNull Flow<Object> ifEmpty(Exception error) {
            // Reports the error through RU.error and then throws it wrapped in a RuntimeException
            // at call time, whereas the default ifEmpty(Exception) waits for the first hasNext.
            RU.error(error);
            throw new RuntimeException(error);
        }

        @Override
        public @NotNull Flow<Object> ifEmpty(ARunnable task) {
            // Runs the task immediately because this flow is known to be empty; the default
            // version defers the check until iteration starts.
            task.run();
            return this;
        }

        @Override
        public @NotNull Flow<Object> ignoreError(Class<? extends Exception> ee) {
            return this;
        }

        @Override
        public @NotNull Flow<Object> sort(@NotNull AComparator<Object> comparator) {
            return this;
        }

        @Override
        public @NotNull Flow<Object> sort(@NotNull Comparator<Object> comparator) {
            return this;
        }

        @Override
        public @NotNull Iterable<Object> toIterable() {
            return ObjectList.of();
        }

        @Override
        public @NotNull Supplier<Object> toSupplier() {
            // The supplier always yields null, the same end signal the default toSupplier gives
            // once a flow is exhausted.
            return () -> null;
        }

        @Override
        public @NotNull <V> Int2ObjectMap<V> toMapI2O(AFunctionO2I<Object> keyFactory, AFunction<Object, V> valFactory) {
            return new Int2ObjectOpenHashMap<>();
        }

        @Override
        public @NotNull <K> Object2IntMap<K> toMapO2I(AFunction<Object, K> keyFactory, AFunctionO2I<Object> valFactory) {
            return new Object2IntOpenHashMap<>();
        }

        @Override
        public @NotNull <V> Long2ObjectMap<V> toMapL2O(AFunctionO2L<Object> keyFactory, AFunction<Object, V> valFactory) {
            return new Long2ObjectOpenHashMap<>();
        }

        @Override
        public Flow<Object> distinct() {
            return this;
        }

        @Override
        public String join(String delimiter) {
            return "";
        }

        @Override
        public String join(AFunction<Object, Object> preparer, String delimiter) {
            return "";
        }

        @Override
        public Object getFirstOrNull() {
            return null;
        }

        @Override
        public Object getFirst() {
            throw new NoSuchElementException();
        }

        @Override
        public Object getFirst(APredicate<Object> p) {
            throw new NoSuchElementException();
        }

        @Override
        public String join(String delim, String prefix, String postfix) {
            // With no elements no delimiter appears, so join(", ", "[", "]") gives "[]".
            return prefix + postfix;
        }

        @Override
        public void crossSelf(ABiConsumer<Object, Object> consumer) {
        }

        @Override
        public void crossSelf(ABiPredicate<Object, Object> p, ABiConsumer<Object, Object> consumer) {
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            // Returns null instead of throwing NoSuchElementException, unlike getFirst on this
            // same instance.
            return null;
        }
    };

    /**
     * Consumes no element itself, but on lookahead wrappers such as filter the hasNext call may
     * pull several source elements to decide.
     */
    default boolean isEmpty() {
        return !hasNext();
    }

    /**
     * Collects the whole flow into an array first, so it is not lazy. With 5 elements and count 2
     * the result holds the first 3; when count exceeds the element count the result is empty.
     */
    default Flow<T> skipLast(int count) {
        var a = toArray();
        if (a.length < count)
            return Flow.flow();
        // When length equals count this yields an empty array, which flow(T[]) turns into EMPTY.
        a = Arrays.copyOfRange(a, 0, a.length - count);
        return RU.cast(flow(a));
    }

    /**
     * Returns a wrapper that discards the first count source elements lazily, on the first hasNext
     * or next call, so nothing is pulled until the result is used; skip(2) over a, b, c yields
     * only c.
     */
    default Flow<T> skip(int count) {
        if (count == 0)
            return this;
        Flow<T> self = this;
        return new Flow<>() {
            // Latches after the first discard pass so later calls never drop more elements.
            private boolean skipped = false;

            private void skip() {
                if (!skipped) {
                    // Stops early when the source runs out, so skipping more than the source holds
                    // just leaves an empty flow.
                    for (int i = 0; i < count && self.hasNext(); i++) {
                        self.next();
                    }
                    skipped = true;
                }
            }

            @Override
            public boolean hasNext() {
                skip();
                return self.hasNext();
            }

            @Override
            public T next() {
                skip();
                return self.next();
            }
        };
    }

    /**
     * Drains the flow by calling next for each element, so the flow is exhausted afterwards;
     * factory flows override this to report their size instead.
     */
    default int count() {
        int res = 0;
        while (hasNext()) {
            res++;
            next();
        }
        return res;
    }

    /**
     * Hands the whole flow to f so a custom terminal step can be chained inline.
     */
    default <R> R allMap(AFunction<Flow<T>, R> f) {
        return f.apply(this);
    }

    /**
     * Appends each element's string form with no separator between them.
     */
    default void join(StringBuilder sb) {
        while (hasNext()) {
            sb.append(next());
        }
    }

    static <T> Flow<T> flow(Flow<T> stream) {
        return stream;
    }

    static Flow<String> flow(@NotNull String... ss) {
        // The cast to Object[] selects the generic array overload; without it the call would
        // resolve back to this varargs method.
        return RU.cast(flow((Object[]) ss));
    }

    @SafeVarargs
    static <T> Flow<T> flowArray(@NotNull T... ss) {
        return RU.cast(flow(ss));
    }

    /**
     * A null or empty array yields EMPTY; otherwise the anonymous flow reads the array in place
     * through a single pos cursor.
     */
    static <T> Flow<T> flow(@NotNull T[] array) {
        if (array == null || array.length == 0)
            return flow();
        return new FlowCompleted<>() {
            // Index of the next element to return; hasNext and next share it, while foreach,
            // toArray and toSupplier ignore it.
            int pos;

            @Override
            public int count() {
                // Reports the full array length regardless of how many elements next has already
                // returned.
                return array.length;
            }

            @Override
            public T random() {
                // Picks from the whole array independent of pos and does not advance the cursor.
                return array[RANDOM.nextInt(array.length)];
            }

            @Override
            public boolean hasNext() {
                return pos < array.length;
            }

            @Override
            public T next() {
                return array[pos++];
            }

            // Returns the backing array itself without copying and without moving pos, so writes
            // to the result change the source array.
            @NotNull
            @Override
            public Object[] toArray() {
                return array;
            }

            // Walks every array element from index 0, whatever pos currently is.
            @Override
            public void foreach(AConsumer<T> c) {
                for (var v : array)
                    c.accept(v);
            }

            @NotNull
            @Override
            public List<T> toList() {
                return new ObjectArrayList<>(array);
            }

            @NotNull
            @Override
            public Supplier<T> toSupplier() {
                // Has its own cursor, independent of the flow's pos; after the last element it
                // returns null on every call.
                return new ASupplier<>() {
                    int pos;

                    @Override
                    public T get2() {
                        if (pos == array.length)
                            return null;
                        return array[pos++];
                    }
                };
            }

            // Copies the full array into a new array of the requested component type, ignoring
            // pos.
            @NotNull
            @Override
            public T[] toArray(@NotNull Class<? super T> arrayType) {
                var res = RU.<T[]>cast(Array.newInstance(arrayType, array.length));
                System.arraycopy(array, 0, res, 0, array.length);
                return res;
            }
        };
    }

    static FlowLong flow(long[] array) {
        return FlowLong.of(array);
    }

    /**
     * Produces 0, 1, ..., number - 1; flow(3) gives 0, 1, 2, and count always reports number even
     * after elements are taken.
     */
    static FlowInt flow(int number) {
        return new FlowCompletedInt() {
            int c = 0;

            @Override
            public int count() {
                return number;
            }

            @Override
            public int nextInt() {
                return c++;
            }

            @Override
            public boolean hasNext() {
                return c < number;
            }
        };
    }

    static FlowInt flow(int[] array) {
        return FlowInt.of(array);
    }

    static FlowShort flow(short[] array) {
        return FlowShort.of(array);
    }

    static FlowByte flow(byte[] array) {
        return FlowByte.of(array);
    }

    /**
     * Picks the most specific overload by runtime type; Set is tested first so sets get the
     * override whose toSet returns the set itself, then lists, then other collections, and
     * anything else is walked by its iterator.
     */
    static <T> Flow<T> flow(@NotNull Iterable<T> iterable) {
        if (iterable instanceof Set)
            return flow((Set<T>) iterable);
        if (iterable instanceof List)
            return flow((List<T>) iterable);
        if (iterable instanceof Collection)
            return flow((Collection<T>) iterable);
        return flow(iterable.iterator());
    }

    static FlowLong flow(@NotNull LongIterable iterable) {
        return FlowLong.of(iterable);
    }

    static FlowInt flow(@NotNull IntIterable iterable) {
        return FlowInt.of(iterable);
    }

    static FlowLong flow(@NotNull LongSet collection) {
        return FlowLong.of(collection);
    }

    /**
     * The iterator is created when the flow is built, so changes to the set before iteration
     * follow the set iterator's own rules; count reports the set size, not the remaining elements.
     */
    static <T> Flow<T> flow(@NotNull Set<T> collection) {
        if (collection.isEmpty())
            return flow();
        var it = collection.iterator();
        return new FlowCompleted<>() {
            @Override
            public int count() {
                return collection.size();
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return it.next();
            }

            // Returns the source set instance without copying and without touching the iterator.
            @NotNull
            @Override
            public Set<T> toSet() {
                return collection;
            }
        };
    }

    static FlowLong flow(@NotNull LongList collection) {
        return FlowLong.of(collection);
    }

    static FlowInt flow(@NotNull IntList collection) {
        return FlowInt.of(collection);
    }

    /**
     * Like the Set variant, count reports the list size rather than what is left, and toList
     * copies the list into a new ObjectArrayList.
     */
    static <T> Flow<T> flow(@NotNull List<T> collection) {
        if (collection.isEmpty())
            return flow();
        var it = collection.iterator();
        return new FlowCompleted<>() {
            @Override
            public int count() {
                return collection.size();
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return it.next();
            }

            @NotNull
            @Override
            public List<T> toList() {
                return new ObjectArrayList<>(collection);
            }
        };
    }

    /**
     * Generic collection source; toList and toSet both build fresh copies from the collection.
     */
    static <T> Flow<T> flow(@NotNull Collection<T> collection) {
        if (collection.isEmpty())
            return flow();
        var it = collection.iterator();
        return new FlowCompleted<>() {
            @Override
            public int count() {
                return collection.size();
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return it.next();
            }

            @NotNull
            @Override
            public List<T> toList() {
                return new ObjectArrayList<>(collection);
            }

            @NotNull
            @Override
            public Set<T> toSet() {
                return new ObjectOpenHashSet<>(collection);
            }
        };
    }

    /**
     * Treats a null from the supplier as the end marker, so null elements cannot be produced, and
     * once null is seen the supplier is never called again.
     */
    static <T> Flow<T> flow(@NotNull ASupplier<T> supplier) {
        return new Flow<>() {
            // Holds the value fetched by hasNext until next hands it out; null means nothing is
            // buffered.
            private T last;
            // Latches true after the supplier returns null.
            private boolean end;

            @Override
            public boolean hasNext() {
                if (end)
                    return false;
                if (last != null)
                    return true;
                last = supplier.get();
                if (last == null) {
                    end = true;
                    return false;
                }
                return true;
            }

            @Override
            public T next() {
                // next only returns what hasNext buffered, so hasNext must be called before each
                // next; otherwise it returns null when assertions are off.
                assert last != null;
                var res = last;
                last = null;
                return res;
            }
        };
    }

    static FlowLong flow(@NotNull LongIterator iterator) {
        return FlowLong.of(iterator);
    }

    /**
     * Probes the iterator once at creation so an empty one maps to EMPTY; otherwise every call
     * delegates straight to the iterator.
     */
    static <T> Flow<T> flow(@NotNull Iterator<T> iterator) {
        if (!iterator.hasNext()) {
            return flow();
        }
        return new Flow<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }
        };
    }

    /**
     * Goes through the Set overload, so count reports the map size.
     */
    static <K, V> Flow<Map.Entry<K, V>> flow(@NotNull Map<K, V> map) {
        return flow(map.entrySet());
    }

    static <T> Flow<T> flow() {
        return RU.cast(EMPTY);
    }

    /**
     * Returns this flow, so a for-each loop consumes it and a second loop over the same flow sees
     * nothing.
     */
    @NotNull
    @Override
    default Iterator<T> iterator() {
        return this;
    }

    /**
     * Stops at the first match, leaving the remaining elements unconsumed in the flow.
     */
    default boolean anyMatch(APredicate<T> p) {
        while (hasNext()) {
            if (p.test(next()))
                return true;
        }
        return false;
    }

    /**
     * Stops at the first match and returns false; an empty flow returns true.
     */
    default boolean noneMatch(APredicate<T> p) {
        while (hasNext()) {
            if (p.test(next()))
                return false;
        }
        return true;
    }

    /**
     * Appends one value after all source elements; [a, b].add(c) yields a, b, c.
     */
    default Flow<T> add(T value) {
        Flow<T> oit = this;
        return new Flow<T>() {

            // Drops to false once the source reports no more elements, after which the source is
            // never queried again.
            boolean parent = true;
            // True while the appended value is still pending; cleared when next returns it.
            private boolean flag = true;

            @Override
            public boolean hasNext() {
                if (parent && oit.hasNext())
                    return true;
                parent = false;
                return flag;
            }

            @Override
            public T next() {
                if (parent)
                    return oit.next();
                flag = false;
                return value;
            }
        };
    }

    default boolean noneMatchObj(Object p) {
        while (hasNext()) {
            if (Objects.equals(p, next()))
                return false;
        }
        return true;
    }

    default boolean anyMatchObj(T p) {
        while (hasNext()) {
            if (Objects.equals(p, next()))
                return true;
        }
        return false;
    }

    /**
     * Compares keys computed by the function, calling it twice per comparison rather than caching
     * keys.
     */
    default Optional<T> min(AFunction<T, Comparable> comparable) {
        return min((a, b) -> comparable.apply(a).compareTo(comparable.apply(b)));
    }

    default boolean allMatch(APredicate<T> p) {
        while (hasNext()) {
            if (!p.test(next()))
                return false;
        }
        return true;
    }

    default Flow<String> mapToString() {
        return map(Object::toString);
    }

    /**
     * Grows the buffer by half each time it fills, 10 then 15 then 22, and trims to the exact
     * count at the end; Arrays.copyOf keeps the requested component type.
     */
    @NotNull
    default T[] toArray(@NotNull Class<? super T> arrayType) {
        var res = RU.<T[]>cast(Array.newInstance(arrayType, 10));
        int i = 0;
        while (hasNext()) {
            if (i == res.length) {
                res = Arrays.copyOf(res, (int) (res.length * 1.5));
            }
            res[i++] = next();
        }
        return Arrays.copyOf(res, i);
    }

    /**
     * Clones before sorting because the array-backed flow returns its backing array from toArray,
     * and sorting in place would reorder the caller's array.
     */
    @NotNull
    default Flow<T> sort(@NotNull Comparator<T> comparator) {
        var arr = (T[]) toArray().clone();
        Arrays.sort(arr, comparator);
        // The result is a new array-backed flow, so count and toArray on it are cheap.
        return flow(arr);
    }

    /**
     * Null results from f contribute no elements instead of failing.
     */
    @NotNull
    default <E> Flow<E> flatMap1(@NotNull AFunctionO2Iterable<T, E> f) {
        return flatMap((e, c) -> {
            var ii = f.apply(e);
            if (ii != null)
                for (var v : ii)
                    c.accept(v);
        });
    }

    /**
     * Nulls are removed first because getClass on a null element would throw NullPointerException.
     */
    @NotNull
    default Flow<Class<? extends T>> mapToType() {
        return filter(Objects::nonNull).map(v -> (Class<? extends T>) v.getClass());
    }

    /**
     * Unchecked cast of this same flow; elements are not checked, so a mismatch surfaces only
     * where an element is used as E.
     */
    default <E> Flow<E> mapToType(Class<E> t) {
        return (Flow<E>) this;
    }

    /**
     * Lazy: f runs once per next call on the element just pulled, and not at all for elements
     * never requested.
     */
    @NotNull
    default <E> Flow<E> map(@NotNull AFunction<T, E> f) {
        var self = this;
        return new Flow<>() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public E next() {
                return f.apply(self.next());
            }
        };
    }

    /**
     * Runs t when next returns an element after which the source reports no more, so t runs at
     * most once per consumed last element and never for an empty source.
     */
    default Flow<T> onDone(Runnable t) {
        var self = this;
        return new Flow<>() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public T next() {
                T res = self.next();
                if (!hasNext())
                    t.run();
                return res;
            }
        };
    }

    /**
     * Default version drains the whole flow into a list before picking; an empty flow yields null.
     */
    default T random() {
        var l = toList();
        if (l.isEmpty())
            return null;
        return l.get(RANDOM.nextInt(l.size()));
    }

    /**
     * Lazy primitive adapter; f runs on each nextLong call.
     */
    @NotNull
    default FlowLong mapToLong(@NotNull AFunctionO2L<T> f) {
        var self = this;
        return new FlowLong() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public long nextLong() {
                return f.apply(self.next());
            }
        };
    }

    /**
     * Routes each element by the sign of p's result: positive to ifTrue, negative to ifFalse, zero
     * to ifCenter; the flow is drained.
     */
    default void split(Collection<T> ifTrue, Collection<T> ifFalse, Collection<T> ifCenter, SplitComparator<T> p) {
        while (hasNext()) {
            var v = next();
            var i = p.test(v);
            if (i > 0)
                ifTrue.add(v);
            else if (i < 0)
                ifFalse.add(v);
            else
                ifCenter.add(v);
        }
    }

    @NotNull
    default FlowBoolean mapToBoolean(@NotNull AFunctionO2Bool<T> f) {
        var self = this;
        return new FlowBoolean() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public boolean nextBoolean() {
                return f.apply(self.next());
            }
        };
    }

    /**
     * Casts elements to Integer and unboxes them, so a null element throws NullPointerException
     * when reached.
     */
    @NotNull
    default FlowInt mapToInt() {
        return cast(Integer.class).mapToInt(i -> i);
    }

    @NotNull
    default FlowInt mapToInt(@NotNull AFunctionO2I<T> f) {
        var self = this;
        return new FlowInt() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public int nextInt() {
                return f.apply(self.next());
            }
        };
    }

    @NotNull
    default FlowShort mapToShort(@NotNull AFunctionO2S<T> f) {
        var self = this;
        return new FlowShort() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public short nextShort() {
                return f.apply(self.next());
            }
        };
    }

    /**
     * Runs c on each element as it is pulled, so nothing happens until the returned flow is
     * iterated or drained with run.
     */
    @NotNull
    default Flow<T> apply(AConsumer<T> c) {
        var self = this;
        return new Flow<>() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public T next() {
                var v = self.next();
                c.accept(v);
                return v;
            }
        };
    }

    /**
     * isInstance returns false for null, so null elements are dropped.
     */
    @NotNull
    default <E> Flow<E> filterByType(Class<E> predicate) {
        return (Flow) filter(predicate::isInstance);
    }

    @NotNull
    default Flow<T> filterNotType(Class<?> predicate) {
        return filterNot(predicate::isInstance);
    }

    /**
     * Appends the given values after the source; the parent flag latches false once the source is
     * empty, then index walks the array.
     */
    default <E extends T> Flow<T> addAllEls(E... values) {
        Flow<T> oit = this;
        return new Flow<T>() {
            boolean parent = true;
            private int index;

            @Override
            public boolean hasNext() {
                if (parent && oit.hasNext())
                    return true;
                parent = false;
                return index < values.length;
            }

            @Override
            public T next() {
                if (parent)
                    return oit.next();
                return values[index++];
            }
        };
    }

    default Flow<T> addAll(Flow<? extends T> values) {
        // The cast picks the Iterator overload, since a Flow is both an Iterator and an Iterable
        // and the call would be ambiguous otherwise.
        return addAll((Iterator<? extends T>) values);
    }

    default Flow<T> addAll(Iterator<? extends T> values) {
        // An empty extra iterator returns this flow unchanged instead of wrapping it.
        if (!values.hasNext())
            return this;
        Flow<T> oit = this;
        return new Flow<T>() {

            boolean parent = true;

            @Override
            public boolean hasNext() {
                if (parent && oit.hasNext())
                    return true;
                parent = false;
                return values.hasNext();
            }

            @Override
            public T next() {
                if (parent)
                    return oit.next();
                return values.next();
            }
        };
    }

    default Flow<T> addAll(Iterable<? extends T> values) {
        return addAll(values.iterator());
    }

    /**
     * Null arrays from f contribute no elements.
     */
    @NotNull
    default <E> Flow<E> flatMap2(@NotNull AFunctionO2Array<T, E> f) {
        return flatMap((e, c) -> {
            var ii = f.apply(e);
            if (ii != null)
                for (var v : ii)
                    c.accept(v);
        });
    }

    /**
     * Keeps one inner flow at a time and moves to the next outer element when it runs dry; empty
     * or null inner results are skipped.
     */
    @NotNull
    default <E> Flow<E> flatMap3(@NotNull AFunctionO2Stream<T, E> f) {
        var self = this;
        return new Flow<>() {
            Flow<E> cur;

            @Override
            public boolean hasNext() {
                // Loops because several consecutive outer elements may map to empty inner flows
                // before one with elements is found.
                while (cur == null || !cur.hasNext()) {
                    if (cur != null)
                        cur = null;
                    if (!self.hasNext())
                        return false;
                    cur = f.apply(self.next());
                }
                return true;
            }

            @Override
            public E next() {
                // Relies on hasNext having positioned cur; calling next first on a fresh flow
                // throws NullPointerException.
                return cur.next();
            }
        };
    }

    @NotNull
    default Flow<T> sort(@NotNull AComparator<T> comparator) {
        var arr = (T[]) toArray().clone();
        Arrays.sort(arr, comparator);
        return flow(arr);
    }

    /**
     * Drains the flow only for the side effects of wrappers such as apply or errorIf.
     */
    default void run() {
        while (hasNext()) {
            next();
        }
    }

    default void foreach(AConsumer<T> c) {
        while (hasNext())
            c.accept(next());
    }

    /**
     * Only failures thrown by the source's next are caught; f's return value replaces the element,
     * and hasNext is not guarded.
     */
    default Flow<T> ifError(AFunction<Throwable, T> f) {
        var self = this;
        return new Flow<>() {
            @Override
            public boolean hasNext() {
                return self.hasNext();
            }

            @Override
            public T next() {
                try {
                    return self.next();
                } catch (Throwable e) {
                    return f.apply(e);
                }
            }
        };
    }

    /**
     * Null iterators from f contribute no elements.
     */
    @NotNull
    default <E> Flow<E> flatMap4(@NotNull AFunctionO2Iterator<T, E> f) {
        return flatMap((e, c) -> {
            var ii = f.apply(e);
            if (ii != null)
                while (ii.hasNext())
                    c.accept(ii.next());
        });
    }

    /**
     * Collects everything into an array and builds a reversed copy, so it is not lazy.
     */
    default Flow<T> reverse() {
        var arr = toArray();
        var res = new Object[arr.length];
        for (int i = 0; i < arr.length; i++)
            res[i] = arr[arr.length - 1 - i];
        return flow((T[]) res);
    }

    /**
     * Buffers what f emits for one outer element in a list; hasNext feeds outer elements to f
     * until the buffer is non-empty, so an element that emits nothing is skipped.
     */
    @NotNull
    default <E> Flow<E> flatMap(@NotNull ABiConsumer<T, AConsumer<E>> f) {
        Flow<T> oit = this;
        // Shared buffer for the results of one outer element; cc appends to it and is the same
        // consumer passed to f on every call.
        var list = new ObjectArrayList<E>();
        AConsumer<E> cc = list::add;
        return new Flow<>() {
            int pos;

            @Override
            public boolean hasNext() {
                while (list.isEmpty()) {
                    if (!oit.hasNext())
                        return false;
                    f.accept(oit.next(), cc);
                }
                return true;
            }

            @Override
            public E next() {
                // Reads the buffer by position and clears it once all items are returned; for two
                // items x and y, pos goes 0, 1, then back to 0 with the buffer cleared. next must
                // follow hasNext, or an empty buffer throws.
                var res = list.get(pos++);
                if (pos == list.size()) {
                    pos = 0;
                    list.clear();
                }
                return res;
            }
        };
    }

    /**
     * Builds the set through toSet and returns this; with the default toSet that has already
     * drained the flow, while the Set-backed override leaves its iterator untouched.
     */
    @NotNull
    default Flow<T> setTo(AConsumer<Set<T>> c) {
        var set = toSet();
        c.accept(set);
        return this;
    }

    /**
     * Same growth as the typed toArray, 10 then 15 then 22, with the result trimmed to the exact
     * element count.
     */
    @NotNull
    default Object[] toArray() {
        Object[] res = new Object[10];
        int i = 0;
        while (hasNext()) {
            if (i == res.length) {
                res = Arrays.copyOf(res, (int) (res.length * 1.5));
            }
            res[i++] = next();
        }
        return Arrays.copyOf(res, i);
    }

    default <E extends Collection<T>> E toCollection(@NotNull E collection) {
        while (hasNext()) {
            collection.add(next());
        }
        return collection;
    }

    /**
     * Drains the flow, removing each element from the collection; elements the collection does not
     * hold are ignored by remove.
     */
    default <E extends Collection<T>> E removeFromCollection(@NotNull E collection) {
        while (hasNext()) {
            collection.remove(next());
        }
        return collection;
    }

    /**
     * A null predicate returns this unchanged; otherwise hasNext pulls source elements until one
     * passes and buffers it in last.
     */
    @NotNull
    default Flow<T> filter(@Nullable APredicate<T> predicate) {
        if (predicate == null)
            return this;
        Flow<T> oit = this;
        return new Flow<T>() {
            T last;
            // True while last holds a matched element not yet returned, so repeated hasNext calls
            // don't skip elements.
            boolean hasNext;

            @Override
            public boolean hasNext() {
                if (hasNext)
                    return true;
                while (oit.hasNext()) {
                    last = oit.next();
                    if (predicate.test(last)) {
                        hasNext = true;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public T next() {
                // next returns the buffered element, so it must follow a hasNext that returned
                // true; without assertions it would return a stale value.
                assert hasNext;
                hasNext = false;
                return last;
            }
        };
    }

    /**
     * Counts next calls and stops after i elements; limit(2) over a, b, c yields a, b.
     */
    default Flow<T> limit(int i) {
        var self = this;
        return new Flow<T>() {
            int cc;

            @Override
            public boolean hasNext() {
                // The count is tested first so the source is not queried once the limit is
                // reached, which keeps supplier- or iterator-backed sources from being advanced
                // further.
                return cc < i && self.hasNext();
            }

            @Override
            public T next() {
                cc++;
                return self.next();
            }
        };
    }

    @NotNull
    default Flow<T> filterNotNull() {
        return filter(Objects::nonNull);
    }

    /**
     * Objects.equals makes this null-safe, so filterExclude(null) drops null elements.
     */
    @NotNull
    default Flow<T> filterExclude(T value) {
        return filterNot(v -> Objects.equals(v, value));
    }

    /**
     * Mirror of filter: a null predicate returns this, and elements pass when the predicate is
     * false.
     */
    @NotNull
    default Flow<T> filterNot(@Nullable APredicate<T> predicate) {
        if (predicate == null)
            return this;
        Flow<T> oit = this;
        return new Flow<T>() {
            T last;
            boolean hasNext;

            @Override
            public boolean hasNext() {
                if (hasNext)
                    return true;
                while (oit.hasNext()) {
                    last = oit.next();
                    if (!predicate.test(last)) {
                        hasNext = true;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public T next() {
                assert hasNext;
                hasNext = false;
                return last;
            }
        };
    }

    /**
     * The emptiness check is deferred to the first hasNext or next, so the task runs at most once
     * and never if the flow is not iterated.
     */
    default Flow<T> ifEmpty(ARunnable task) {
        Flow<T> oit = this;
        return new Flow<>() {
            boolean checked = false;
            boolean empty = false;

            @Override
            public boolean hasNext() {
                if (!checked) {
                    empty = !oit.hasNext();
                    checked = true;
                    if (empty)
                        task.run();
                }
                // An empty source stays empty; otherwise the call delegates to the source.
                return !empty && oit.hasNext();
            }

            @Override
            public T next() {
                // Lets next work without a prior hasNext, and throws NoSuchElementException if the
                // check found the source empty.
                if (!checked)
                    hasNext();
                if (empty)
                    throw new NoSuchElementException();
                return oit.next();
            }
        };
    }

    /**
     * Joins with ", " into the given builder through the AString adapter.
     */
    default void joinD(StringBuilder sb) {
        join(AString.of(sb), ", ");
    }

    default void joinD(AString sb) {
        join(sb, ", ");
    }

    /**
     * Unchecked cast with no element check; mapToInt() relies on it before unboxing.
     */
    default <E> Flow<E> cast(@NotNull Class<E> type) {
        return (Flow<E>) this;
    }

    /**
     * Lazy check through apply; the exception message is the element's string form, "null" for a
     * null element.
     */
    default Flow<T> errorIf(APredicate<T> conditions) {
        return apply(v -> {
            if (conditions.test(v))
                throw new RuntimeException(v + "");
        });
    }

    /**
     * Throws the given exception from the first hasNext if the source turns out empty.
     */
    @NotNull
    default Flow<T> ifEmpty(Exception error) {
        return ifEmpty(() -> {
            throw error;
        });
    }

    /**
     * Shuffles elements
     * Warn: collects elements to array
     *
     * @return new shuffled stream
     */
    @NotNull
    default Flow<T> shuffle() {
        // toList must return a mutable list for Collections.shuffle; the shuffled list is then
        // streamed through the List overload.
        var l = toList();
        Collections.shuffle(l);
        return Flow.flow(l);
    }

    /**
     * Ignore errors of specific type
     *
     * @param ee type of error to ignore
     * @return stream
     */
    @NotNull
    default Flow<T> ignoreError(Class<? extends Exception> ee) {
        // A null type returns this unchanged; otherwise each failing next is caught and the loop
        // moves on to the next source element.
        if (ee == null)
            return this;
        Flow<T> oit = this;
        return new Flow<T>() {
            T last;
            boolean hasNext;

            @Override
            public boolean hasNext() {
                if (hasNext)
                    return true;
                while (oit.hasNext()) {
                    try {
                        last = oit.next();
                        hasNext = true;
                        return true;
                    } catch (Exception ex) {
                        // Exceptions of other types are handed to RU.error; if that returns, the
                        // element is skipped just like an ignored one.
                        if (!ee.isInstance(ex)) {
                            RU.error(ex);
                        }
                    }
                }
                return false;
            }

            @Override
            public T next() {
                assert hasNext;
                hasNext = false;
                return last;
            }
        };
    }

    /**
     * Drains the flow into a new mutable list.
     */
    @NotNull
    default List<T> toList() {
        return new ObjectArrayList<>((T[]) toArray());
    }

    /**
     * Converts stream to iterable
     * WARN: is stream is one-time only iterable!
     *
     * @return iterable
     */
    @NotNull
    default Iterable<T> toIterable() {
        // The Iterable returns this same flow each time, so only the first iteration sees
        // elements.
        return () -> this;
    }

    @NotNull
    default ObjectImmutableList<T> toImmutableList() {
        return ObjectImmutableList.of((T[]) toArray());
    }

    /**
     * Drains into a new hash set, so duplicates collapse by equals and order is not kept.
     */
    @NotNull
    default Set<T> toSet() {
        return new ObjectOpenHashSet<>((T[]) toArray());
    }

    /**
     * Consumes no element, though lookahead wrappers may pull from the source to answer.
     */
    default boolean isNotEmpty() {
        return hasNext();
    }

    default Optional<T> max(AFunction<T, Comparable> comparable) {
        return max((a, b) -> comparable.apply(a).compareTo(comparable.apply(b)));
    }

    /**
     * Passes the same arg with every element, which lets a method reference with two parameters
     * serve as the consumer.
     */
    default <T2> void to(T2 arg, ABiConsumer<T2, T> consumer) {
        while (hasNext()) {
            consumer.accept(arg, next());
        }
    }

    default void to(AConsumer<T> consumer) {
        while (hasNext()) {
            consumer.accept(next());
        }
    }

    /**
     * After the last element the supplier returns null, so a null element cannot be told apart
     * from the end.
     */
    @NotNull
    default Supplier<T> toSupplier() {
        return () -> {
            if (hasNext())
                return next();
            return null;
        };
    }

    /**
     * Each element is stored under its extracted key; when two elements share a key the later one
     * replaces the earlier.
     */
    @NotNull
    default <K> Map<K, T> toMapExtractKey(AFunction<T, K> keyFactory) {
        return toMapExtractKey(new Object2ObjectOpenHashMap<>(), keyFactory);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null element or key throws
     * NullPointerException.
     */
    @NotNull
    default <K> Map<K, T> toCMapExtractKey(AFunction<T, K> keyFactory) {
        return toMapExtractKey(new ConcurrentHashMap<>(), keyFactory);
    }

    @NotNull
    default <K> Map<K, T> toMapExtractKey(Map<K, T> map, AFunction<T, K> keyFactory) {
        while (hasNext()) {
            var val = next();
            map.put(keyFactory.apply(val), val);
        }
        return map;
    }

    /**
     * Duplicate keys keep the value from the last element that produced them.
     */
    @NotNull
    default <K, V> Map<K, V> toMap(AFunction<T, K> keyFactory, AFunction<T, V> valFactory) {
        return toMap(new Object2ObjectOpenHashMap<>(), keyFactory, valFactory);
    }

    @NotNull
    default <K, V> Map<K, V> toMap(Map<K, V> map, AFunction<T, K> keyFactory, AFunction<T, V> valFactory) {
        while (hasNext()) {
            var val = next();
            map.put(keyFactory.apply(val), valFactory.apply(val));
        }
        return map;
    }

    /**
     * Primitive int keys avoid boxing; duplicate keys keep the last value.
     */
    @NotNull
    default <V> Int2ObjectMap<V> toMapI2O(AFunctionO2I<T> keyFactory, AFunction<T, V> valFactory) {
        var res = new Int2ObjectOpenHashMap<V>();
        while (hasNext()) {
            var val = next();
            res.put(keyFactory.apply(val), valFactory.apply(val));
        }
        return res;
    }

    /**
     * Values are stored as primitive ints; duplicate keys keep the last value.
     */
    @NotNull
    default <K> Object2IntMap<K> toMapO2I(AFunction<T, K> keyFactory, AFunctionO2I<T> valFactory) {
        var res = new Object2IntOpenHashMap<K>();
        while (hasNext()) {
            var val = next();
            res.put(keyFactory.apply(val), valFactory.apply(val));
        }
        return res;
    }

    @NotNull
    default <V> Long2ObjectMap<V> toMapL2O(AFunctionO2L<T> keyFactory, AFunction<T, V> valFactory) {
        var res = new Long2ObjectOpenHashMap<V>();
        while (hasNext()) {
            var val = next();
            res.put(keyFactory.apply(val), valFactory.apply(val));
        }
        return res;
    }

    /**
     * Same as joinD(StringBuilder) but returns the string; [1, 2] gives "1, 2".
     */
    default String joinD() {
        var sb = new StringBuilder();
        joinD(sb);
        return sb.toString();
    }

    default String join(String delimiter) {
        var sb = AString.of();
        join(sb, delimiter);
        return sb.toString();
    }

    default String joinN() {
        return join("\n");
    }

    /**
     * The first flag puts the delimiter only between elements; a, b, c with "-" gives "a-b-c".
     */
    default void join(AString sb, String delimiter) {
        boolean first = true;
        while (hasNext()) {
            if (first) first = false;
            else
                sb.add(delimiter);
            sb.add(next());
        }
    }

    default Flow<T> errorIf(APredicate<T> conditions, Runnable throwCode) {
        return apply(v -> {
            if (conditions.test(v))
                throwCode.run();
        });
    }

    default Flow<T> errorIf(APredicate<T> conditions, Consumer<T> throwCode) {
        return apply(v -> {
            if (conditions.test(v))
                throwCode.accept(v);
        });
    }

    /**
     * Creates the exception through the type's public no-argument constructor and throws it; a
     * type without one fails reflectively when the condition first matches.
     */
    default Flow<T> errorIf(APredicate<T> conditions, Class<? extends Throwable> throwCode) {
        return apply(v -> {
            if (conditions.test(v)) {
                throw throwCode.getConstructor().newInstance();
            }
        });
    }

    /**
     * Remembers every element seen and passes only first occurrences by equals; the set lives as
     * long as the returned flow and grows with each distinct element.
     */
    default Flow<T> distinct() {
        return filter(new APredicate<>() {
            private final Set<T> old = new ObjectOpenHashSet<>();

            @Override
            public boolean test2(T value) {
                return old.add(value);
            }
        });
    }

    /**
     * Maps each element through preparer before appending it, with the delimiter only between
     * elements.
     */
    default String join(AFunction<T, Object> preparer, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        while (hasNext()) {
            if (first) first = false;
            else
                sb.append(delimiter);
            sb.append(preparer.apply(next()));
        }
        return sb.toString();
    }

    /**
     * Takes one element; a null result can mean either an empty flow or a null first element.
     */
    default T getFirstOrNull() {
        if (hasNext()) {
            return next();
        }
        return null;
    }

    default T getFirst() {
        if (hasNext()) {
            return next();
        }
        throw new NoSuchElementException();
    }

    /**
     * Throws NoSuchElementException when no element matches; elements after the match stay
     * unconsumed.
     */
    default T getFirst(APredicate<T> p) {
        return filter(p).getFirst();
    }

    default T getFirstOrNull(APredicate<T> p) {
        return filter(p).getFirstOrNull();
    }

    /**
     * Concatenates string forms with no separator.
     */
    default String join() {
        StringBuilder sb = new StringBuilder();
        while (hasNext()) {
            sb.append(next());
        }
        return sb.toString();
    }

    /**
     * The prefix and postfix are added even when the flow is empty.
     */
    default String join(String delim, String prefix, String postfix) {
        StringBuilder sb = new StringBuilder(prefix);
        boolean first = true;
        while (hasNext()) {
            if (first) first = false;
            else
                sb.append(delim);
            sb.append(next());
        }
        sb.append(postfix);
        return sb.toString();
    }

    /**
     * Visits every ordered pair of distinct references, so x, y, z gives 6 calls; != compares
     * identity, so repeated references to the same object are never paired.
     */
    default void crossSelf(ABiConsumer<T, T> consumer) {
        var ar = toArray();
        for (var a : ar) {
            for (var b : ar) {
                if (a != b) {
                    consumer.accept((T) a, (T) b);
                }
            }
        }
    }

    /**
     * Same pairing as crossSelf, but p must also accept the pair before the consumer sees it.
     */
    default void crossSelf(ABiPredicate<T, T> p, ABiConsumer<T, T> consumer) {
        var ar = toArray();
        for (var a : ar) {
            for (var b : ar) {
                if (a != b && p.test((T) a, (T) b)) {
                    consumer.accept((T) a, (T) b);
                }
            }
        }
    }

    /**
     * The strict comparison keeps the earliest element among equal minima; an empty flow gives
     * Optional.empty().
     */
    default Optional<T> min(AComparator<T> comparator) {
        T min = null;
        while (hasNext()) {
            final var v = next();
            if (min == null) {
                min = v;
            } else if (comparator.compare(min, v) > 0) {
                min = v;
            }
        }
        return Optional.ofNullable(min);
    }

    /**
     * The strict comparison keeps the earliest element among equal maxima; an empty flow gives
     * Optional.empty().
     */
    default Optional<T> max(AComparator<T> comparator) {
        T max = null;
        while (hasNext()) {
            final var v = next();
            if (max == null) {
                max = v;
            } else if (comparator.compare(max, v) < 0) {
                max = v;
            }
        }
        return Optional.ofNullable(max);
    }

    /**
     * Callback for split, where only the sign of the result matters.
     */
    interface SplitComparator<T> {
        /**
         * @param value to compare
         * @return > 0 => go to true list, == 0 go to center list, < go to false list
         */
        int test(T value);
    }
}
