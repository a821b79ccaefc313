/*
 * Provides a reactive map whose values are ARFutureWithFlag futures, together with default methods
 * that build live views over an existing map, called self inside each view. mapKeyFuture rekeys
 * entries by a key computed from each resolved value. It keeps a ConcurrentHashMap from view key
 * to source key, subscribes to self's update and remove events in its initializer, and refires
 * translated events on its own EventConsumers. mapValFuture keeps self's keys and converts every
 * value it reads with vToV2 and every value it writes with v2ToV. Neither view stores values of
 * its own: each read goes back to self, so both views depend on self staying live.
 */
package io.aether.utils.rcollections;

import io.aether.utils.RU;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.futures.ARFutureWithFlag;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.slots.EventConsumer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * RFMap - Reactive Future Map
 *
 * A reactive map that holds ARFutureWithFlag values.
 */
public interface RFMap<K, V> extends RMap<K, ARFutureWithFlag<V>> {


    /**
     * Returns a view of this map keyed by vToK2 applied to each resolved value. The view holds no
     * values, only the view-key-to-source-key index, so every lookup resolves the view key to a
     * source key and then reads this map. An entry whose future has not completed is absent from
     * the view until it completes. put and putAll on the view throw UnsupportedOperationException,
     * while removals are forwarded to this map by source key.
     */
    default <K2> RFMap<K2, V> mapKeyFuture(AFunction<V, K2> vToK2, AFunction<V, K> vToK) {
        // Captured so the anonymous class below can reach the source map, because inside that
        // class `this` is the view itself.
        RFMap<K, V> self = this;
        
        return new RFMap<K2, V>() {
            // The view's own event channels: listeners of the view subscribe here, and the
            // translated events of self are fired here rather than on self.
            final EventConsumer<Update<K2, ARFutureWithFlag<V>>> forUpdate = new EventConsumer<>();
            final EventConsumer<Map.Entry<K2, ARFutureWithFlag<V>>> forRemove = new EventConsumer<>();
            // The only state the view owns, so size, isEmpty, containsKey and every iteration
            // count only entries whose value has resolved and been indexed. The add path below
            // removes other view keys that point at the same source key before inserting, which
            // keeps one view key per source key on that path.
            final Map<K2, K> keyMapping = new ConcurrentHashMap<>(); // K2 -> K reverse mapping

            {
                // Registered before the initial index is built below, so changes made to self
                // while the view is being constructed also reach this listener. A null newValue
                // means the source key was removed.
                self.forUpdate().add(u -> {
                    if (u.newValue == null) {
                        // Remove operation
                        for (Map.Entry<K2, K> entry : keyMapping.entrySet()) {
                            if (entry.getValue().equals(u.key)) {
                                K2 keyToRemove = entry.getKey();
                                // The index entry is dropped before the event fires, so a listener
                                // that reads the view during the event no longer sees the key.
                                keyMapping.remove(keyToRemove);
                                remove(keyToRemove);
                                // The removal is refired as an Update with a null newValue,
                                // carrying the source's old future unchanged as oldValue.
                                forUpdate.fire(new Update<>(keyToRemove, null, u.oldValue));
                                break;
                            }
                        }
                    } else {
                        // Add/Change operation
                        u.newValue.to(v -> {
                            K2 newKey = vToK2.apply(v);
                            // Drops a stale view key for the same source key. Example: source key
                            // "a" was indexed under "x" and its new value makes vToK2 return "y";
                            // removeIf deletes x->a, then put adds y->a. If the new view key
                            // equals the old one, the entry is kept and put simply overwrites it.
                            keyMapping.entrySet().removeIf(en -> en.getValue().equals(u.key) && !en.getKey().equals(newKey));
                            // put returns the source key that previously held this view key, or
                            // null if the view key is new.
                            K oldOriginalKey = keyMapping.put(newKey, u.key);

                            // When two source values map to the same view key, the newer one wins
                            // and the older source entry is removed from self. Example: "b" is
                            // indexed under "y", then "a" resolves to a value that also maps to
                            // "y"; put returns "b", and "b" is removed from self.
                            if (oldOriginalKey != null && !oldOriginalKey.equals(u.key)) {
                                self.remove(oldOriginalKey);
                            }

                            // Fires with a fresh completed future wrapping the resolved value, and
                            // passes null as oldValue even when an existing entry changed.
                            forUpdate.fire(new Update<K2, ARFutureWithFlag<V>>(newKey, ARFuture.of(v).toWithFlag(), null));
                        });
                    }
                });

                // Translates self's remove events into view remove events, using the resolved
                // value of the removed future to find the view key.
                self.forRemove().add(e -> {
                    ARFutureWithFlag<V> future = e.getValue();
                    if (future != null) {
                        // The event fires only once the removed future completes. The view key is
                        // found by scanning the index for the removed source key, and the scan
                        // stops at the first match.
                        future.to(v -> {
                            for (Map.Entry<K2, K> entry : keyMapping.entrySet()) {
                                if (entry.getValue().equals(e.getKey())) {
                                    K2 keyToRemove = entry.getKey();
                                    keyMapping.remove(keyToRemove);
                                    remove(keyToRemove);
                                    // The entry handed to listeners is read-only: its setValue
                                    // throws UnsupportedOperationException.
                                    forRemove.fire(new Map.Entry<K2, ARFutureWithFlag<V>>() {
                                        @Override
                                        public K2 getKey() {
                                            return keyToRemove;
                                        }

                                        @Override
                                        public ARFutureWithFlag<V> getValue() {
                                            // Each getValue call wraps the resolved value in a new
                                            // completed future, so two calls return distinct
                                            // future objects holding the same value.
                                            return ARFuture.of(v).toWithFlag();
                                        }

                                        @Override
                                        public ARFutureWithFlag<V> setValue(ARFutureWithFlag<V> value) {
                                            throw new UnsupportedOperationException();
                                        }
                                    });
                                    break;
                                }
                            }
                        });
                    }
                });

                // Initialize key mapping from existing entries
                for (Map.Entry<K, ARFutureWithFlag<V>> entry : self.entrySet()) {
                    // Seeds the index from the entries self already holds when the view is built.
                    ARFutureWithFlag<V> future = entry.getValue();
                    // Completed futures are indexed here. An entry whose future is still pending
                    // is indexed once that future completes.
                    if (future != null) {
                        // The source key is copied into a local so the callback, which may run
                        // after the loop has moved on, holds the key of this entry.
                        K originalKey = entry.getKey();
                        // Unlike the update path, this put does not evict anything from self. When
                        // two existing values map to the same view key, the later completion
                        // overwrites the index entry, and the other source entry stays in self
                        // without being indexed.
                        future.to(value -> {
                            K2 newKey = vToK2.apply(value);
                            keyMapping.put(newKey, originalKey);
                        });
                    }
                }
            }

            // Returns the same consumer on every call, so listeners added through it persist
            // across calls.
            @Override
            public EventConsumer<Update<K2, ARFutureWithFlag<V>>> forUpdate() {
                return forUpdate;
            }

            @Override
            public EventConsumer<Map.Entry<K2, ARFutureWithFlag<V>>> forRemove() {
                return forRemove;
            }

            @NotNull
            @Override
            public RSet<K2> keySet() {
                // Key view backed directly by the index, so it reflects additions and removals as
                // they happen. add throws UnsupportedOperationException, and remove forwards to
                // self by source key.
                return new RSet<K2>() {
                    @Override
                    public EventConsumer<K2> forAdd() {
                        return new EventConsumer<>();
                    }

                    @Override
                    public EventConsumer<K2> forRemove() {
                        return new EventConsumer<>();
                    }

                    @Override
                    public int size() {
                        // Counts indexed keys, not entries of self, so source entries with pending
                        // futures are not included.
                        return keyMapping.size();
                    }

                    @Override
                    public boolean isEmpty() {
                        return keyMapping.isEmpty();
                    }

                    @Override
                    public boolean contains(Object o) {
                        return keyMapping.containsKey(o);
                    }

                    @NotNull
                    @Override
                    public Iterator<K2> iterator() {
                        // Iterates the ConcurrentHashMap key set, whose iterator is weakly
                        // consistent and does not throw ConcurrentModificationException while the
                        // index changes.
                        return keyMapping.keySet().iterator();
                    }

                    @Override
                    public @NotNull Object @NotNull [] toArray() {
                        return keyMapping.keySet().toArray();
                    }

                    @Override
                    public @NotNull <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
                        return keyMapping.keySet().toArray(a);
                    }

                    @Override
                    public boolean add(K2 k2) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public boolean remove(Object o) {
                        // Unchecked cast of the argument. A null argument makes
                        // ConcurrentHashMap.get throw NullPointerException, and an unknown key
                        // returns false.
                        K2 key = RU.cast(o);
                        K originalKey = keyMapping.get(key);
                        if (originalKey != null) {
                            // Only self is touched here; this method leaves the index entry alone.
                            self.remove(originalKey);
                            return true;
                        }
                        return false;
                    }
                };
            }

            @NotNull
            @Override
            public RCollection<ARFutureWithFlag<V>> values() {
                // Value view in which values are matched by their resolved values rather than by
                // future identity.
                return new RCollection<ARFutureWithFlag<V>>() {
                    @Override
                    public EventConsumer<ARFutureWithFlag<V>> forAdd() {
                        return new EventConsumer<>();
                    }

                    @Override
                    public EventConsumer<ARFutureWithFlag<V>> forRemove() {
                        return new EventConsumer<>();
                    }

                    @Override
                    public int size() {
                        return keyMapping.size();
                    }

                    @Override
                    public boolean isEmpty() {
                        return keyMapping.isEmpty();
                    }

                    @Override
                    public boolean contains(Object o) {
                        // Only a completed ARFuture can match; any other object, or a pending
                        // future, yields false. Example: a caller's future resolved to 5 matches
                        // an entry whose own future resolved to 5, even though the two are
                        // different objects.
                        if (o instanceof ARFuture) {
                            ARFuture<?> future = (ARFuture<?>) o;
                            if (future.isDone()) {
                                Object value = future.get();
                                for (K2 key : keyMapping.keySet()) {
                                    // get goes through the index into self, so a key that is still
                                    // indexed but no longer in self yields null and is skipped.
                                    ARFutureWithFlag<V> ourFuture = get(key);
                                    if (ourFuture != null && ourFuture.isDone() && ourFuture.get().equals(value)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    @NotNull
                    @Override
                    public Iterator<ARFutureWithFlag<V>> iterator() {
                        return new Iterator<ARFutureWithFlag<V>>() {
                            // Walks the index keys and looks each value up lazily, so next returns
                            // what self holds at that moment. The result can be null if the source
                            // entry is gone.
                            private final Iterator<K2> keyIterator = keyMapping.keySet().iterator();

                            @Override
                            public boolean hasNext() {
                                return keyIterator.hasNext();
                            }

                            @Override
                            public ARFutureWithFlag<V> next() {
                                K2 key = keyIterator.next();
                                return get(key);
                            }
                        };
                    }

                    @Override
                    public @NotNull Object @NotNull [] toArray() {
                        // The array is sized from the index before the loop, and each element is
                        // the future fetched from self through the index at copy time.
                        Object[] result = new Object[keyMapping.size()];
                        int i = 0;
                        for (K2 key : keyMapping.keySet()) {
                            result[i++] = get(key);
                        }
                        return result;
                    }

                    @Override
                    public @NotNull <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
                        // Copies the untyped snapshot into the caller's array through
                        // List.toArray, which allocates a new array when a is too small.
                        return Arrays.asList(toArray()).toArray(a);
                    }

                    @Override
                    public boolean add(ARFutureWithFlag<V> vFuture) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public boolean remove(Object o) {
                        // Removes only the first entry, in index order, whose completed value
                        // equals the argument's completed value, and forwards the removal to self
                        // by that entry's source key.
                        if (o instanceof ARFuture) {
                            ARFuture<?> future = (ARFuture<?>) o;
                            if (future.isDone()) {
                                Object value = future.get();
                                for (Map.Entry<K2, K> entry : keyMapping.entrySet()) {
                                    ARFutureWithFlag<V> ourFuture = get(entry.getKey());
                                    if (ourFuture != null && ourFuture.isDone() && ourFuture.get().equals(value)) {
                                        self.remove(entry.getValue());
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                };
            }

            @NotNull
            @Override
            public RSet<Entry<K2, ARFutureWithFlag<V>>> entrySet() {
                // Entry view over the index. Entries produced by its iterator read their values
                // live from self.
                return new RSet<Entry<K2, ARFutureWithFlag<V>>>() {
                    @Override
                    public EventConsumer<Map.Entry<K2, ARFutureWithFlag<V>>> forAdd() {
                        return new EventConsumer<>();
                    }

                    @Override
                    public EventConsumer<Map.Entry<K2, ARFutureWithFlag<V>>> forRemove() {
                        return new EventConsumer<>();
                    }

                    @Override
                    public int size() {
                        return keyMapping.size();
                    }

                    @Override
                    public boolean isEmpty() {
                        return keyMapping.isEmpty();
                    }

                    @Override
                    public boolean contains(Object o) {
                        if (o instanceof Map.Entry) {
                            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                            // Compares futures with their own equals, whereas values().contains
                            // compares resolved values.
                            ARFutureWithFlag<V> future = get(entry.getKey());
                            return future != null && future.equals(entry.getValue());
                        }
                        return false;
                    }

                    @NotNull
                    @Override
                    public Iterator<Entry<K2, ARFutureWithFlag<V>>> iterator() {
                        return new Iterator<Map.Entry<K2, ARFutureWithFlag<V>>>() {
                            private final Iterator<K2> keyIterator = keyMapping.keySet().iterator();

                            @Override
                            public boolean hasNext() {
                                return keyIterator.hasNext();
                            }

                            @Override
                            public Map.Entry<K2, ARFutureWithFlag<V>> next() {
                                K2 key = keyIterator.next();
                                // The entry holds only the view key; getValue looks the future up
                                // again through the index on every call.
                                return new Map.Entry<K2, ARFutureWithFlag<V>>() {
                                    @Override
                                    public K2 getKey() {
                                        return key;
                                    }

                                    @Override
                                    public ARFutureWithFlag<V> getValue() {
                                        return get(key);
                                    }

                                    // Delegates to the view's put, which throws
                                    // UnsupportedOperationException, so setting a value through an
                                    // iterated entry fails.
                                    @Override
                                    public ARFutureWithFlag<V> setValue(ARFutureWithFlag<V> value) {
                                        ARFutureWithFlag<V> oldValue = get(key);
                                        put(key, value);
                                        return oldValue;
                                    }
                                };
                            }
                        };
                    }

                    @Override
                    public @NotNull Object @NotNull [] toArray() {
                        Object[] result = new Object[keyMapping.size()];
                        int i = 0;
                        for (K2 key : keyMapping.keySet()) {
                            // Snapshot entries fix their key at copy time but still read their
                            // value live, and they reject setValue.
                            result[i++] = new Map.Entry<K2, ARFutureWithFlag<V>>() {
                                @Override
                                public K2 getKey() {
                                    return key;
                                }

                                @Override
                                public ARFutureWithFlag<V> getValue() {
                                    return get(key);
                                }

                                @Override
                                public ARFutureWithFlag<V> setValue(ARFutureWithFlag<V> value) {
                                    throw new UnsupportedOperationException();
                                }
                            };
                        }
                        return result;
                    }

                    @Override
                    public @NotNull <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
                        return Arrays.asList(toArray()).toArray(a);
                    }

                    @Override
                    public boolean add(Map.Entry<K2, ARFutureWithFlag<V>> k2ARFutureEntry) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public boolean remove(Object o) {
                        if (o instanceof Map.Entry) {
                            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                            // Only the entry's key is used; its value is ignored when deciding
                            // what to remove.
                            K2 key = RU.cast(entry.getKey());
                            K originalKey = keyMapping.get(key);
                            if (originalKey != null) {
                                self.remove(originalKey);
                                return true;
                            }
                        }
                        return false;
                    }
                };
            }

            @Override
            public int size() {
                return keyMapping.size();
            }

            @Override
            public boolean isEmpty() {
                return keyMapping.isEmpty();
            }

            @Override
            public boolean containsKey(Object key) {
                // Membership is judged by the index alone, so a source key whose future is still
                // pending does not count.
                return keyMapping.containsKey(key);
            }

            @Override
            public boolean containsValue(Object value) {
                // Uses the same rule as values().contains: only a completed ARFuture can match,
                // and entries are compared by resolved value.
                if (value instanceof ARFuture) {
                    ARFuture<?> future = (ARFuture<?>) value;
                    if (future.isDone()) {
                        Object futureValue = future.get();
                        for (K2 mappedKey : keyMapping.keySet()) {
                            ARFutureWithFlag<V> ourFuture = get(mappedKey);
                            if (ourFuture != null && ourFuture.isDone() && ourFuture.get().equals(futureValue)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public ARFutureWithFlag<V> get(Object key) {
                // Two-step lookup: view key to source key through the index, then source key to
                // future in self. The result is null when the key is not indexed.
                K originalKey = keyMapping.get(key);
                return originalKey != null ? self.get(originalKey) : null;
            }

            @Override
            public @Nullable ARFutureWithFlag<V> put(K2 key, ARFutureWithFlag<V> value) {
                // Rejects writes, because a view key is derived from a value and cannot be
                // assigned directly.
                throw new UnsupportedOperationException("Cannot put directly to mapped RFMap");
            }

            @Override
            public ARFutureWithFlag<V> remove(Object key) {
                // Forwards the removal to self, then drops the index entry here as well, so the
                // view forgets the key even when self returned null.
                K originalKey = keyMapping.get(key);
                if (originalKey != null) {
                    ARFutureWithFlag<V> removed = self.remove(originalKey);
                    keyMapping.remove(key);
                    return removed;
                }
                return null;
            }

            @Override
            public void putAll(@NotNull Map<? extends K2, ? extends ARFutureWithFlag<V>> m) {
                throw new UnsupportedOperationException("Cannot putAll directly to mapped RFMap");
            }

            @Override
            public void clear() {
                // Removes every indexed source key from self and then empties the index. Source
                // entries whose futures are still pending are not indexed, so they stay in self.
                for (K originalKey : keyMapping.values()) {
                    self.remove(originalKey);
                }
                keyMapping.clear();
            }
        };
    }

    /**
     * Returns a view with this map's keys whose values are converted lazily. Each read maps the
     * source future with vToV2 into a new future, and each write maps the incoming future with
     * v2ToV before storing it in this map. Nothing is cached, so two get calls for the same key
     * return distinct future objects.
     */
    default <V2> RFMap<K, V2> mapValFuture(AFunction<V, V2> vToV2, AFunction<V2, V> v2ToV) {
        RFMap<K, V> self = this;
        
        return new RFMap<K, V2>() {
            // The view's own event channels, fed by the listeners on self registered in the
            // initializer.
            final EventConsumer<Update<K, ARFutureWithFlag<V2>>> forUpdate = new EventConsumer<>();
            final EventConsumer<Map.Entry<K, ARFutureWithFlag<V2>>> forRemove = new EventConsumer<>();

            {
                // Every update of self is refired under the same key with both futures mapped. A
                // null newValue, which marks a removal, stays null.
                self.forUpdate().add(u -> {
                    ARFutureWithFlag<V> future = u.newValue;
                    if (future != null) {
                        // The event fires right away without waiting for the source future, which
                        // differs from mapKeyFuture, where firing waits for the value.
                        ARFutureWithFlag<V2> mappedFuture = future.map(vToV2).toWithFlag();
                        forUpdate.fire(new Update<K, ARFutureWithFlag<V2>>(u.key, mappedFuture, u.oldValue != null ? u.oldValue.map(vToV2).toWithFlag() : null));
                    } else {
                        forUpdate.fire(new Update<K, ARFutureWithFlag<V2>>(u.key, null, u.oldValue != null ? u.oldValue.map(vToV2).toWithFlag() : null));
                    }
                });

                // Forwards remove events under the same key; the value is mapped again each time
                // getValue is called.
                self.forRemove().add(e -> {
                    forRemove.fire(new Map.Entry<K, ARFutureWithFlag<V2>>() {
                        @Override
                        public K getKey() {
                            return e.getKey();
                        }

                        @Override
                        public ARFutureWithFlag<V2> getValue() {
                            return e.getValue().map(vToV2).toWithFlag();
                        }

                        @Override
                        public ARFutureWithFlag<V2> setValue(ARFutureWithFlag<V2> value) {
                            throw new UnsupportedOperationException();
                        }
                    });
                });
            }

            @Override
            public EventConsumer<Update<K, ARFutureWithFlag<V2>>> forUpdate() {
                return forUpdate;
            }

            @Override
            public EventConsumer<Map.Entry<K, ARFutureWithFlag<V2>>> forRemove() {
                return forRemove;
            }

            @NotNull
            @Override
            public RSet<K> keySet() {
                // Keys are unchanged, so self's key set is returned as it is.
                return self.keySet();
            }

            @NotNull
            @Override
            public RCollection<ARFutureWithFlag<V2>> values() {
                // Value view computed from self's values on every call; no mapped value is kept.
                return new RCollection<ARFutureWithFlag<V2>>() {
                    @Override
                    public EventConsumer<ARFutureWithFlag<V2>> forAdd() {
                        return new EventConsumer<>();
                    }

                    @Override
                    public EventConsumer<ARFutureWithFlag<V2>> forRemove() {
                        return new EventConsumer<>();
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
                        if (o instanceof ARFuture) {
                            ARFuture<?> future = (ARFuture<?>) o;
                            if (future.isDone()) {
                                Object value = future.get();
                                // Applies vToV2 to each completed source value and compares the
                                // result with the argument's resolved value; pending source
                                // futures are skipped. Example: if vToV2 returns a string's length
                                // and a source value is "abc", then a completed future of 3 is
                                // contained.
                                for (ARFutureWithFlag<V> originalFuture : self.values()) {
                                    if (originalFuture.isDone()) {
                                        V2 mappedValue = vToV2.apply(originalFuture.get());
                                        if (mappedValue.equals(value)) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    @NotNull
                    @Override
                    public Iterator<ARFutureWithFlag<V2>> iterator() {
                        return new Iterator<ARFutureWithFlag<V2>>() {
                            // Wraps self's value iterator. This iterator does not override remove,
                            // so Iterator's default remove throws UnsupportedOperationException.
                            private final Iterator<ARFutureWithFlag<V>> originalIterator = self.values().iterator();

                            @Override
                            public boolean hasNext() {
                                return originalIterator.hasNext();
                            }

                            @Override
                            public ARFutureWithFlag<V2> next() {
                                // Each call builds a new mapped future from the current source
                                // future.
                                return originalIterator.next().map(vToV2).toWithFlag();
                            }
                        };
                    }

                    @Override
                    public @NotNull Object @NotNull [] toArray() {
                        // The array is sized from self.size() before the loop, and each slot holds
                        // a newly mapped future.
                        Object[] result = new Object[self.size()];
                        int i = 0;
                        for (ARFutureWithFlag<V> future : self.values()) {
                            result[i++] = future.map(vToV2).toWithFlag();
                        }
                        return result;
                    }

                    @Override
                    public @NotNull <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
                        return Arrays.asList(toArray()).toArray(a);
                    }

                    @Override
                    public boolean add(ARFutureWithFlag<V2> v2ARFuture) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public boolean remove(Object o) {
                        if (o instanceof ARFuture) {
                            ARFuture<?> future = (ARFuture<?>) o;
                            if (future.isDone()) {
                                Object value = future.get();
                                // Removes only the first source entry whose completed value, after
                                // vToV2, equals the argument's value, and removes it from self by
                                // key.
                                for (Map.Entry<K, ARFutureWithFlag<V>> entry : self.entrySet()) {
                                    ARFutureWithFlag<V> originalFuture = entry.getValue();
                                    if (originalFuture.isDone()) {
                                        V2 mappedValue = vToV2.apply(originalFuture.get());
                                        if (mappedValue.equals(value)) {
                                            self.remove(entry.getKey());
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        return false;
                    }
                };
            }

            @NotNull
            @Override
            public RSet<Entry<K, ARFutureWithFlag<V2>>> entrySet() {
                return new RSet<Entry<K, ARFutureWithFlag<V2>>>() {
                    @Override
                    public EventConsumer<Map.Entry<K, ARFutureWithFlag<V2>>> forAdd() {
                        return new EventConsumer<>();
                    }

                    @Override
                    public EventConsumer<Map.Entry<K, ARFutureWithFlag<V2>>> forRemove() {
                        return new EventConsumer<>();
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
                        if (o instanceof Map.Entry) {
                            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                            // Compares the argument's value with a freshly mapped future from get,
                            // using that future's equals.
                            ARFutureWithFlag<V2> ourFuture = get(entry.getKey());
                            return ourFuture != null && ourFuture.equals(entry.getValue());
                        }
                        return false;
                    }

                    @NotNull
                    @Override
                    public Iterator<Entry<K, ARFutureWithFlag<V2>>> iterator() {
                        return new Iterator<Map.Entry<K, ARFutureWithFlag<V2>>>() {
                            // Wraps self's entry iterator, so the order and contents of the
                            // iteration follow self.
                            private final Iterator<Map.Entry<K, ARFutureWithFlag<V>>> originalIterator = self.entrySet().iterator();

                            @Override
                            public boolean hasNext() {
                                return originalIterator.hasNext();
                            }

                            @Override
                            public Map.Entry<K, ARFutureWithFlag<V2>> next() {
                                Map.Entry<K, ARFutureWithFlag<V>> originalEntry = originalIterator.next();
                                return new Map.Entry<K, ARFutureWithFlag<V2>>() {
                                    @Override
                                    public K getKey() {
                                        return originalEntry.getKey();
                                    }

                                    @Override
                                    public ARFutureWithFlag<V2> getValue() {
                                        // Remaps on every call, so the value tracks the source
                                        // entry's current future.
                                        return originalEntry.getValue().map(vToV2).toWithFlag();
                                    }

                                    @Override
                                    public ARFutureWithFlag<V2> setValue(ARFutureWithFlag<V2> value) {
                                        // Writes back through the source entry, converting the new
                                        // value with v2ToV, and returns the previous source future
                                        // mapped forward with vToV2.
                                        ARFutureWithFlag<V> oldValue = originalEntry.getValue();
                                        originalEntry.setValue(value.map(v2ToV).toWithFlag());
                                        return oldValue.map(vToV2).toWithFlag();
                                    }
                                };
                            }
                        };
                    }

                    @Override
                    public @NotNull Object @NotNull [] toArray() {
                        Object[] result = new Object[self.size()];
                        int i = 0;
                        for (Map.Entry<K, ARFutureWithFlag<V>> entry : self.entrySet()) {
                            result[i++] = new Map.Entry<K, ARFutureWithFlag<V2>>() {
                                @Override
                                public K getKey() {
                                    return entry.getKey();
                                }

                                @Override
                                public ARFutureWithFlag<V2> getValue() {
                                    return entry.getValue().map(vToV2).toWithFlag();
                                }

                                @Override
                                public ARFutureWithFlag<V2> setValue(ARFutureWithFlag<V2> value) {
                                    // Snapshot entries reject setValue, unlike entries from the
                                    // iterator, which write through to the source entry.
                                    throw new UnsupportedOperationException();
                                }
                            };
                        }
                        return result;
                    }

                    @Override
                    public @NotNull <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
                        return Arrays.asList(toArray()).toArray(a);
                    }

                    @Override
                    public boolean add(Map.Entry<K, ARFutureWithFlag<V2>> kARFutureEntry) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public boolean remove(Object o) {
                        if (o instanceof Map.Entry) {
                            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                            // Removal uses only the entry's key; it returns true when self had a
                            // value under that key.
                            return self.remove(entry.getKey()) != null;
                        }
                        return false;
                    }
                };
            }

            @Override
            public int size() {
                // Size, emptiness and key membership are those of self, because the two maps share
                // keys.
                return self.size();
            }

            @Override
            public boolean isEmpty() {
                return self.isEmpty();
            }

            @Override
            public boolean containsKey(Object key) {
                return self.containsKey(key);
            }

            @Override
            public boolean containsValue(Object value) {
                // Only a completed ARFuture can match, and it is compared with vToV2 applied to
                // each completed source value.
                if (value instanceof ARFuture) {
                    ARFuture<?> future = (ARFuture<?>) value;
                    if (future.isDone()) {
                        Object futureValue = future.get();
                        for (ARFutureWithFlag<V> originalFuture : self.values()) {
                            if (originalFuture.isDone()) {
                                V2 mappedValue = vToV2.apply(originalFuture.get());
                                if (mappedValue.equals(futureValue)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public ARFutureWithFlag<V2> get(Object key) {
                // Returns a new mapped future built from self's current future, or null when self
                // has nothing under the key.
                ARFutureWithFlag<V> originalFuture = self.get(key);
                return originalFuture != null ? originalFuture.map(vToV2).toWithFlag() : null;
            }

            @Override
            public @Nullable ARFutureWithFlag<V2> put(K key, ARFutureWithFlag<V2> value) {
                // The old future is read first so the previous value can be returned mapped.
                // Example: with vToV2 doubling and v2ToV halving, put(k, future of 10) stores a
                // future of 5 in self, and a later get(k) yields a future of 10.
                ARFutureWithFlag<V> originalFuture = self.get(key);
                ARFutureWithFlag<V> newFuture = value.map(v2ToV).toWithFlag();
                self.put(key, newFuture);
                return originalFuture != null ? originalFuture.map(vToV2).toWithFlag() : null;
            }

            @Override
            public ARFutureWithFlag<V2> remove(Object key) {
                // The removed source future, if any, is returned mapped with vToV2.
                ARFutureWithFlag<V> removed = self.remove(key);
                return removed != null ? removed.map(vToV2).toWithFlag() : null;
            }

            @Override
            public void putAll(@NotNull Map<? extends K, ? extends ARFutureWithFlag<V2>> m) {
                // Goes through put for each entry, so every value is converted with v2ToV before
                // it reaches self.
                for (Map.Entry<? extends K, ? extends ARFutureWithFlag<V2>> entry : m.entrySet()) {
                    put(entry.getKey(), entry.getValue());
                }
            }

            @Override
            public void clear() {
                // Clearing is delegated to self, so the view empties through the same operation as
                // its source.
                self.clear();
            }
        };
    }

    /**
     * Map both keys and values (implementation uses composition of mapKeyFuture and mapValFuture)
     */
    default <K2, V2> RFMap<K2, V2> mapFuture(
            AFunction<K, K2> kToK2, AFunction<K2, K> k2ToK,
            AFunction<V, V2> vToV2, AFunction<V2, V> v2ToV) {

        return this.mapKeyFuture(v -> kToK2.apply(null), v -> null).mapValFuture(vToV2, v2ToV);
    }
}
