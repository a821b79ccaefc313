/*
 * Maps keys to values by object identity, holding keys through weak references so that a key the
 * garbage collector reclaims loses its entry on a later put. Each key is stored as a Mask
 * registered with referenceQueue, and each value as a strong MaskSample. Lookups wrap the argument
 * in a throwaway MaskSample whose hash and equality come from the referent's identity, so it finds
 * the stored Mask. flushMem drains the queue and removes the collected Mask keys, and only put
 * calls it, so until then size and values still include those entries. The keySet and entrySet
 * views read body directly and skip entries whose key has been collected.
 */
package io.aether.utils;

import io.aether.utils.flow.Flow;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Concurrent hash map with weak {@link K} keys and identical comparison of values
 *
 * @param <K> may be garbage collected keys
 * @param <V> values
 */
public class WeakIdenticalConcurrentHashMap<K, V> implements ConcurrentMap<K, V> {
    /**
     * body of map
     */
    private final Map<MaskI<K>, MaskI<V>> body = new ConcurrentHashMap<>();
    /**
     * queue of expired
     */
    private final ReferenceQueue<K> referenceQueue = new ReferenceQueue<>();

    /**
     * If this very key object is already mapped, the entry is left unchanged and its value is
     * returned; otherwise the pair is added and null comes back.
     */
    @Override
    public V putIfAbsent(@NotNull K key, V value) {
        // The key is registered with referenceQueue and the value held strongly, like in put.
        return unmask(body.putIfAbsent(new Mask<>(key, referenceQueue), new MaskSample<>(value)));
    }

    @Override
    public boolean remove(@NotNull Object key, Object value) {
        // Removes only when the stored value is the same object as value, since MaskSample
        // equality compares referents with ==; a separately created but equal Integer 1000 passed
        // as value leaves the entry in place.
        return body.remove(new MaskSample(key), new MaskSample(value));
    }

    @Override
    public boolean replace(@NotNull K key, @NotNull V oldValue, @NotNull V newValue) {
        // oldValue must be the very same object as the stored value; the new value is held strongly,
        // like in put.
        return body.replace(new MaskSample(key), new MaskSample(oldValue), new MaskSample(newValue));
    }

    @Override
    public V replace(@NotNull K key, @NotNull V value) {
        // Replaces only if the key object is already mapped, and returns the previous value, or
        // null when the key is absent.
        return unmask(body.replace(new MaskSample<>(key), new MaskSample<>(value)));
    }

    @Override
    public int size() {
        // Counts every entry in body, including those whose key was collected but not yet removed
        // by flushMem, so it can exceed the number of keys keySet iterates.
        return body.size();
    }

    @Override
    public boolean isEmpty() {
        return body.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // The probe's identity hash matches the Mask stored for the same object, and equals
        // compares the referents with ==, so an equal but distinct object, such as a second String
        // "a", is not found.
        return body.containsKey(new MaskSample<>(key));
    }

    @Override
    public boolean containsValue(Object value) {
        // Values are matched by identity too, because the probe MaskSample's equals compares
        // referents with ==.
        return body.containsValue(new MaskSample<>(value));
    }

    @Override
    public V get(Object key) {
        // unmask turns a missing entry into null.
        return unmask(body.get(new MaskSample<>(key)));
    }

    /**
     * removes the entries whose keys were garbage collected
     */
    private void flushMem() {
        // poll never blocks; it returns null once every Mask enqueued so far has been handled,
        // which ends the loop.
        for (; ; ) {
            @Nullable
            Mask<K> v = (Mask<K>) RU.cast(referenceQueue.poll());
            if (v == null) {
                break;
            }
            // The polled Mask is the very key object stored in body, so remove finds it by
            // reference even though its referent is gone and get() now returns null.
            body.remove(v);
        }
    }

    @Override
    public @Nullable V put(K key, V value) {
        // Null keys and null values both throw NullPointerException from requireNonNull in the
        // Mask and MaskSample constructors; if the key object is already mapped, body keeps its
        // existing Mask and only the value is swapped.
        flushMem();
        // The key is registered with referenceQueue so its collection queues it for flushMem; the
        // value is held strongly, so it lives as long as its entry.
        return unmask(body.put(new Mask<>(key, referenceQueue), new MaskSample<>(value)));
    }

    @Override
    public V remove(Object key) {
        // Removal is by key identity; unmask gives null when nothing was mapped.
        return unmask(body.remove(new MaskSample(key)));
    }

    @Override
    public void putAll(@NotNull Map<? extends K, ? extends V> m) {
        for (Entry<? extends K, ? extends V> e : m.entrySet()) {
            // Each pair goes through put, so each one drains referenceQueue and must have a
            // non-null key and value.
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        // Masks already enqueued for cleared entries are later passed to body.remove by flushMem,
        // which then finds nothing to remove.
        body.clear();
    }

    @Override
    public @NotNull Set<K> keySet() {
        // Returns a live view backed by body rather than a copy; add, addAll and retainAll throw
        // UnsupportedOperationException.
        return new Set<K>() {
            @Override
            public int size() {
                return WeakIdenticalConcurrentHashMap.this.size();
            }

            @Override
            public boolean isEmpty() {
                return WeakIdenticalConcurrentHashMap.this.isEmpty();
            }

            @Override
            @SuppressWarnings("SuspiciousMethodCalls")
            public boolean contains(Object o) {
                return WeakIdenticalConcurrentHashMap.this.containsKey(o);
            }

            @Override
            public @NotNull Iterator<K> iterator() {
                // Walks body's keys and dereferences each Mask, skipping those whose referent has
                // been collected.
                Iterator<MaskI<K>> it = WeakIdenticalConcurrentHashMap.this.body.keySet().iterator();
                return new Iterator<K>() {
                    K last;

                    @Override
                    public boolean hasNext() {
                        // last caches the next live key, so repeated hasNext calls skip no keys;
                        // the loop moves past Masks whose get() returns null.
                        while (last == null && it.hasNext()) {
                            last = it.next().get();
                        }
                        return last != null;
                    }

                    @Override
                    public K next() {
                        // next calls hasNext to fill last when needed.
                        if (!hasNext()) throw new NoSuchElementException();
                        // Clearing last makes the following hasNext fetch a fresh key.
                        K k = last;
                        last = null;
                        return k;
                    }
                };
            }

            @Override
            public @NotNull Object @NotNull [] toArray() {
                // Built from iterator, so keys that were collected are left out.
                return Flow.flow(iterator()).toArray();
            }

            @Override
            public @NotNull <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
                return Flow.flow(iterator()).toList().toArray(a);
            }

            @Override
            public boolean add(K k) {
                throw new UnsupportedOperationException();
            }

            @Override
            @SuppressWarnings("SuspiciousMethodCalls")
            public boolean remove(Object o) {
                // Stored values are never null, so a non-null result means exactly that this key
                // object was mapped and has been removed.
                return WeakIdenticalConcurrentHashMap.this.remove(o) != null;
            }

            @Override
            public boolean containsAll(@NotNull Collection<?> c) {
                // Stops at the first missing element; an empty collection yields true.
                for (Object v : c) {
                    if (!contains(v)) return false;
                }
                return true;
            }

            @Override
            public boolean addAll(@NotNull Collection<? extends K> c) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean retainAll(@NotNull Collection<?> c) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean removeAll(@NotNull Collection<?> c) {
                // res becomes true if any element was removed; an empty collection yields
                // false.
                boolean res = false;
                for (Object e : c) {
                    res |= remove(e);
                }
                return res;
            }

            @Override
            public void clear() {
                // Clears the whole backing map, not just this view.
                WeakIdenticalConcurrentHashMap.this.body.clear();
            }
        };
    }

    @Override
    public @NotNull Collection<V> values() {
        // A live view over body that, unlike keySet, does not skip entries whose key was
        // collected, so it yields their values until flushMem removes them.
        return new AbstractCollection<V>() {
            @Override
            public @NotNull Iterator<V> iterator() {
                Iterator<Entry<MaskI<K>, MaskI<V>>> it = WeakIdenticalConcurrentHashMap.this.body.entrySet().iterator();
                return new Iterator<V>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public V next() {
                        return unmask(it.next().getValue());
                    }

                    @Override
                    public void remove() {
                        // Removes the current entry from the backing map through body's own
                        // iterator.
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return WeakIdenticalConcurrentHashMap.this.body.size();
            }
        };
    }

    @Override
    public @NotNull Set<Entry<K, V>> entrySet() {
        // A live view whose entries are built from body's pairs; add and addAll go through put,
        // and remove goes through remove(key, value).
        return new Set<Entry<K, V>>() {

            @Override
            public int size() {
                return WeakIdenticalConcurrentHashMap.this.body.size();
            }

            @Override
            public boolean isEmpty() {
                return WeakIdenticalConcurrentHashMap.this.body.isEmpty();
            }

            @SuppressWarnings("SuspiciousMethodCalls")
            @Override
            public boolean contains(Object o) {
                if (!(o instanceof Entry)) return false;
                // The key and the value are both matched by identity.
                Entry<?, ?> e = (Entry<?, ?>) o;
                MaskI<V> v = WeakIdenticalConcurrentHashMap.this.body.get(new MaskSample<>(e.getKey()));
                // An absent key gives v == null, and a stored value that is equal but not the same
                // object also returns false.
                return v != null && v.get() == e.getValue();
            }

            @Override
            public @NotNull Iterator<Entry<K, V>> iterator() {
                Iterator<Entry<MaskI<K>, MaskI<V>>> it = WeakIdenticalConcurrentHashMap.this.body.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    Entry<K, V> last;

                    @Override
                    public boolean hasNext() {
                        // Skips pairs whose key was collected; the live key is captured in k, so
                        // the returned entry keeps that key strongly reachable.
                        while (last == null && it.hasNext()) {
                            Entry<MaskI<K>, MaskI<V>> e = it.next();
                            K k = e.getKey().get();
                            if (k != null) {
                                last = new Entry<K, V>() {
                                    @Override
                                    public K getKey() {
                                        return k;
                                    }

                                    @Override
                                    public V getValue() {
                                        // Reads the backing entry on each call, so it reflects a
                                        // later setValue.
                                        return unmask(e.getValue());
                                    }

                                    @Override
                                    public V setValue(V value) {
                                        // Writes through to the backing entry; the new value is
                                        // held strongly like in put.
                                        return unmask(e.setValue(new MaskSample<>(value)));
                                    }
                                };
                            }
                        }
                        return last != null;
                    }

                    @Override
                    public Entry<K, V> next() {
                        // Same handoff through last as the keySet iterator.
                        if (!hasNext()) throw new NoSuchElementException();
                        Entry<K, V> l = last;
                        last = null;
                        return l;
                    }
                };
            }

            @Override
            public @NotNull Object @NotNull [] toArray() {
                // Built from iterator, so entries with collected keys are left out.
                return Flow.flow(iterator()).toArray();
            }

            @Override
            public @NotNull <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
                return Flow.flow(iterator()).toList().toArray(a);
            }

            @Override
            public boolean add(Entry<K, V> entry) {
                // Returns true unless the previous value equals the new one under Objects.equals:
                // re-adding the same key and value object returns false, while a new value returns
                // true.
                return !Objects.equals(WeakIdenticalConcurrentHashMap.this.put(entry.getKey(), entry.getValue()), entry.getValue());
            }

            @SuppressWarnings("SuspiciousMethodCalls")
            @Override
            public boolean remove(Object o) {
                if (!(o instanceof Entry)) return false;
                Entry<Object, Object> e = (Entry<Object, Object>) RU.cast(o);
                // Arguments that are not Entries give false; otherwise the key and the value must
                // both be the stored objects.
                return WeakIdenticalConcurrentHashMap.this.remove(e.getKey(), e.getValue());
            }

            @SuppressWarnings({"SuspiciousMethodCalls", "UnstableApiUsage"})
            @Override
            public boolean containsAll(@NotNull Collection<?> c) {
                for (Object e : c) {
                    if (!contains(e)) return false;
                }
                return true;
            }

            @Override
            public boolean addAll(@NotNull Collection<? extends Entry<K, V>> c) {
                // res becomes true if any add changed the map.
                boolean res = false;
                for (Entry<K, V> e : c) {
                    res |= add(e);
                }
                return res;
            }

            @Override
            public boolean retainAll(@NotNull Collection<?> c) {
                // Not supported by this view.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean removeAll(@NotNull Collection<?> c) {
                boolean res = false;
                for (Object e : c) {
                    res |= remove(e);
                }
                return res;
            }

            @Override
            public void clear() {
                // Clears the whole backing map.
                WeakIdenticalConcurrentHashMap.this.body.clear();
            }
        };
    }


    /**
     * extracts actual value of mask
     *
     * @param r value to unmask
     * @param <E> actual type
     * @return null or actual object
     */
    private static <E> E unmask(MaskI<E> r) {
        // null stands for an absent entry.
        if (r == null) return null;
        return r.get();
    }

    /**
     * interface to unify operations with both real and non real id masks
     *
     * @param <K> kinda key
     */
    private interface MaskI<K> {
        /**
         * Returns the referent; for a Mask this becomes null once the key is collected.
         */
        K get();
    }

    /**
     * Non-weak mask. do the equality check based calculated on identity of referenced value
     *
     * @param <K> value type
     */
    private static class MaskSample<K> implements MaskI<K> {
        K val;
        /**
         * hash is fixed at construction from the referent's identity.
         */
        int hash;

        public MaskSample(K val) {
            // The hash comes from the referent's identity hash code, which must agree with Mask so
            // that lookups land in the same bucket.
            this.hash = System.identityHashCode(Objects.requireNonNull(val));
            this.val = val;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            MaskI<K> k = (MaskI<K>) RU.cast(obj);
            // Comparing referents with == lets a MaskSample equal a Mask holding the same object,
            // which is how a temporary probe finds a stored weak key.
            return get() == k.get();
        }

        @Override
        public K get() {
            return val;
        }
    }

    /**
     * Weak mask for referenced value. do the equality check based calculated on identity of referenced value
     *
     * @param <K> value type
     */
    private static class Mask<K> extends WeakReference<K> implements MaskI<K> {
        /**
         * The hash is computed while the referent is reachable and then cached, so the Mask stays
         * in the same bucket after collection and flushMem can still remove it.
         */
        final int hash;

        /**
         * Used for keys, so collecting the referent enqueues this Mask for flushMem.
         */
        public Mask(K referent, ReferenceQueue<K> referenceQueue) {
            super(referent, referenceQueue);
            this.hash = System.identityHashCode(Objects.requireNonNull(referent));
        }

        /**
         * Not registered with any queue, so flushMem is never told when its referent is collected.
         */
        public Mask(K referent) {
            super(referent);
            this.hash = System.identityHashCode(Objects.requireNonNull(referent));
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            MaskI<K> k = (MaskI<K>) RU.cast(obj);
            // Compares referents by identity against any MaskI, weak or strong.
            return get() == k.get();
        }
    }
}
