/*
 * Defines a map whose changes are published as events, and derives other maps and sets from it.
 * Changes go out through the two event channels: forUpdate carries an Update with the key and
 * values, and forRemove carries the removed entry. Each derived form listens on those channels.
 * mapToFutures and map return live views over this map, while mapKey returns a separate map that
 * these listeners fill. link subscribes two maps to each other's events and then merges their
 * contents both ways. of reuses an existing RMap or wraps any other Map in RMapBySrc.
 */
package io.aether.utils.rcollections;

import io.aether.utils.AString;
import io.aether.utils.ConcurrentHashMapWithDefault;
import io.aether.utils.RU;
import io.aether.utils.futures.ARFutureWithFlag;
import io.aether.utils.interfaces.ABiFunction;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.slots.EventConsumer;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RMap<K, V> extends Map<K, V> {


    /**
     * Event payload for a change to one key; this interface fires it through forUpdate and passes
     * it to the listeners registered on that channel.
     */
    public static class Update<K, V> {
        public final K key;
        public final V newValue;
        public final V oldValue;

        public Update(K key, V newValue, V oldValue) {
            this.key = key;
            this.newValue = newValue;
            this.oldValue = oldValue;
        }

        /**
         * Builds an Update from an existing entry, so newValue and oldValue both hold the entry's
         * current value.
         */
        public Update(Map.Entry<K, V> e) {
            this.key = e.getKey();
            this.newValue = e.getValue();
            this.oldValue = e.getValue();
        }
    }

    /**
     * Channel that the derived maps and sets in this interface listen on; its listeners read key
     * and newValue, and in some cases oldValue.
     */
    EventConsumer<Update<K, V>> forUpdate();

    /**
     * Channel for removals; listeners receive the entry that was removed, and map also relies on
     * its setValue.
     */
    EventConsumer<Map.Entry<K, V>> forRemove();



    /**
     * Returns a map from each key to a future for its value. Keys that already have a non-null
     * value start with completed futures. Later updates to this map complete the matching future
     * and fire forUpdate, and removals drop it.
     */
    default RFMap<K, V> mapToFutures() {


        RMap<K, V> self = this;
        // a missing key gets a fresh future that writes its value back into this map once it is done
        Map<K, ARFutureWithFlag<V>> futures = new ConcurrentHashMapWithDefault<>(k -> {
            // The future is handed out empty; the callback below runs when a value arrives and
            // puts it into this map only if this future's tryRequest succeeds.
            ARFutureWithFlag<V> res = new ARFutureWithFlag<>();
            res.to(v -> {
                if (res.tryRequest()) {
                    self.put(k, v);
                }

            });
            return res;
        });

        return new RFMap<K, V>() {

            final EventConsumer<Update<K, ARFutureWithFlag<V>>> forUpdate = new EventConsumer<>();

            @Override
            public EventConsumer<Update<K, ARFutureWithFlag<V>>> forUpdate() {
                return forUpdate;
            }

            final EventConsumer<Map.Entry<K, ARFutureWithFlag<V>>> forRemove = new EventConsumer<>();

            @Override
            public EventConsumer<Map.Entry<K, ARFutureWithFlag<V>>> forRemove() {
                return forRemove;
            }

            {
                // Seeds the futures with the values already present. A key whose value is null
                // gets no entry here and is left to the factory.
                for (Map.Entry<K, V> e : self.entrySet()) {
                    if (e.getValue() != null) {
                        ARFutureWithFlag<V> future = new ARFutureWithFlag<>();
                        future.done(e.getValue());
                        // Claims the flag straight away, so a future that already holds a value is
                        // never written back into self by the factory's callback.
                        future.tryRequest();
                        futures.put(e.getKey(), future);
                    }
                }
                // When self changes, the matching future is completed and the change is
                // re-announced on this view's own forUpdate channel.
                self.forUpdate().add(u -> {
                    ARFutureWithFlag<V> future = futures.get(u.key);
                    // tryRequest comes before tryDone so the future's flag is already taken when
                    // the value lands. The factory callback then skips its put, so the update does
                    // not echo back into self.
                    future.tryRequest();
                    future.tryDone(u.newValue);
                    // The old future is not tracked, so the event carries the same future with
                    // oldValue null.
                    forUpdate.fire(new Update<>(u.key, future, null));
                });
                self.forRemove().add(u -> {
                    ARFutureWithFlag<V> future = futures.remove(u.getKey());
                    // A null result means this view already dropped the key, for example through
                    // its own remove below, so the removal event is not fired a second time.
                    if(future!=null){
                        forRemove.fire(new AbstractMap.SimpleEntry<>(u.getKey(), future));
                    }

                });
            }

            @NotNull
            @Override
            public RSet<K> keySet() {
                // keySet, values and entrySet wrap the live futures map, so they reflect later
                // changes rather than a copy.
                return RSet.of(futures.keySet());
            }

            @NotNull
            @Override
            public RCollection<ARFutureWithFlag<V>> values() {
                return RCollection.of(RU.cast(futures.values()));
            }

            @NotNull
            @Override
            public RSet<Entry<K, ARFutureWithFlag<V>>> entrySet() {
                return RSet.of(RU.cast(futures.entrySet()));
            }

            @Override
            public int size() {
                return futures.size();
            }

            @Override
            public boolean isEmpty() {
                return futures.isEmpty();
            }

            @Override
            public boolean containsKey(Object key) {
                return futures.containsKey(key);
            }

            @Override
            public boolean containsValue(Object value) {
                return futures.containsValue(value);
            }

            @Override
            public ARFutureWithFlag<V> get(Object key) {
                return futures.get(key);
            }

            @Nullable
            @Override
            public ARFutureWithFlag<V> put(K key, ARFutureWithFlag<V> value) {
                // compute keeps one future per key. If a future is already stored, the new one is
                // chained into it with to and the stored one stays, so callers holding the stored
                // future keep receiving values. Otherwise the given future is stored as is.
                return futures.compute(key, (k, v) -> {
                    if (v != null) {
                        value.to(v);
                        return v;
                    }
                    return RU.cast(value);
                });
            }

            @Override
            public ARFutureWithFlag<V> remove(Object key) {
                // Drops the future at once and announces it, but removes the key from self only
                // after the removed future completes.
                ARFutureWithFlag<V> res = futures.remove(key);
                if (res != null) {
                    this.forRemove.fire(new AbstractMap.SimpleEntry<K, ARFutureWithFlag<V>>(RU.cast(key), res));
                    res.to(() -> {
                        // self.remove fires self's forRemove. That listener finds no future left
                        // for the key, so no second removal event follows.
                        self.remove(key);
                    });
                }
                return res;
            }
        };
    }

    /**
     * Presents the values of this map as a set, using keyGetter to find the key each value is
     * stored under. Size, iteration and membership read straight from the map.
     */
    default RSet<V> mapToValues(AFunction<V, K> keyGetter) {
        RMap<K, V> self = this;

        return new RSet<V>() {

            final EventConsumer<V> fAdd = new EventConsumer<>();
            final EventConsumer<V> fRemove = new EventConsumer<>();

            @Override
            public AString toAString(AString sb) {
                boolean first = true;
                for (V e : this) {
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
            public EventConsumer<V> forAdd() {
                return fAdd;
            }

            @Override
            public EventConsumer<V> forRemove() {
                return fRemove;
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
                return self.containsValue(RU.cast(o));
            }

            @NotNull
            @Override
            public Iterator<V> iterator() {
                return self.values().iterator();
            }

            @NotNull
            @Override
            public Object @NotNull [] toArray() {
                return self.values().toArray();
            }

            @NotNull
            @Override
            public <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
                return self.values().toArray(a);
            }

            @Override
            public boolean add(V v) {
                // Returns true unless the map already held this exact instance under the derived
                // key, since the check compares identity and not equals.
                V old = self.put(keyGetter.apply(v), v);
                return old != v;
            }

            @Override
            public boolean remove(Object o) {
                // Uses the two-argument Map.remove, so the entry is removed only if the key from
                // keyGetter currently maps to this value.
                return self.remove(keyGetter.apply(RU.cast(o)), RU.cast(o));
            }

        };
    }

    /**
     * Keeps two maps in step by forwarding each update and removal in both directions, then merges
     * their current entries.
     */
    default void link(RMap<K, V> other) {
        this.forUpdate().add(e -> {
            other.put(e.key, e.newValue);
        });
        this.forRemove().add(e -> {
            other.remove(e.getKey());
        });

        other.forUpdate().add(e -> {
            this.put(e.key, e.newValue);
        });
        other.forRemove().add(e -> {
            this.remove(e.getKey());
        });
        // other first receives this map's entries, and then this map takes the combined content of
        // other, so keys from both sides end up in both maps. Where both maps hold a key, the
        // value from this map is kept.
        other.putAll(this);
        this.putAll(other);
    }

    /**
     * Key conversion passes through AFunction.stub() both ways, so only values are translated.
     */
    default <V2> RMap<K, V2> mapVal(AFunction<V, V2> v1ToV2, AFunction<V2, V> v2ToV1) {
        return map(AFunction.stub(), AFunction.stub(), v1ToV2, v2ToV1);
    }


    /**
     * Read-only value view: nulls pass through without calling v1ToV2, so get on a missing key
     * returns null.
     */
    default <V2> RMap<K, V2> mapVal(AFunction<V, V2> v1ToV2) {
        return map(AFunction.stub(), AFunction.stub(), v -> {
            if (v == null) {
                return null;
            }
            return v1ToV2.apply(v);
        }, c -> {
            // Any path that converts a value back, such as put or containsValue on the view,
            // throws UnsupportedOperationException.
            throw new UnsupportedOperationException();
        });
    }


    /**
     * Returns a live view that stores nothing itself. Reads convert this map's keys and values
     * forward, and writes convert the caller's keys and values back and apply them to self. When a
     * key is absent, get, put and remove pass null through v1ToV2, so the forward converter must
     * accept null.
     */
    default <K2, V2> RMap<K2, V2> map(AFunction<K, K2> k1ToK2, AFunction<K2, K> k2ToK1, AFunction<V, V2> v1ToV2, AFunction<V2, V> v2ToV1) {
        RMap<K, V> self = this;
        return new RMap<K2, V2>() {


            final EventConsumer<Update<K2, V2>> forUpdate = new EventConsumer<>();

            @Override
            public EventConsumer<Update<K2, V2>> forUpdate() {
                return forUpdate;
            }

            final EventConsumer<Map.Entry<K2, V2>> forRemove = new EventConsumer<>();


            @Override
            public EventConsumer<Map.Entry<K2, V2>> forRemove() {
                return forRemove;
            }

            {
                // Translates each event from self into the view's key and value types and fires it
                // on the view's own channels. Update events convert both newValue and oldValue, so
                // the converters see nulls here as well.
                self.forUpdate().add(u -> {
                    forUpdate.fire(new Update<K2, V2>(k1ToK2.apply(u.key), v1ToV2.apply(u.newValue), v1ToV2.apply(u.oldValue)));
                });
                self.forRemove().add(u -> {
                    forRemove.fire(new AbstractMap.SimpleEntry<K2, V2>(k1ToK2.apply(u.getKey()), v1ToV2.apply(u.getValue())) {
                        @Override
                        public V2 setValue(V2 value) {
                            // Writing to a removal entry converts the value back, sets it on the
                            // original entry and converts the returned old value forward.
                            return v1ToV2.apply(u.setValue(v2ToV1.apply(value)));
                        }
                    });
                });
            }

            @NotNull
            @Override
            public RSet<K2> keySet() {
                // keySet can be written through because it gets both key converters. values is
                // read-only in reverse because its back converter always throws.
                return self.keySet().map(k1ToK2, k2ToK1);
            }

            @NotNull
            @Override
            public RCollection<V2> values() {
                return self.values().map(v1ToV2, v -> {
                    throw new UnsupportedOperationException();
                });
            }

            @NotNull
            @Override
            public RSet<Entry<K2, V2>> entrySet() {
                // Entries are wrapped in both directions, so setValue on either side converts the
                // value and writes it to the underlying entry.
                return self.entrySet().map(new AFunction<Entry<K, V>, Entry<K2, V2>>() {
                    @Override
                    public Entry<K2, V2> apply2(Entry<K, V> entry) throws Throwable {
                        return new Entry<K2, V2>() {
                            @Override
                            public K2 getKey() {
                                return k1ToK2.apply(entry.getKey());
                            }

                            @Override
                            public V2 getValue() {
                                return v1ToV2.apply(entry.getValue());
                            }

                            @Override
                            public V2 setValue(V2 value) {
                                V old = entry.setValue(v2ToV1.apply(value));
                                return v1ToV2.apply(old);
                            }
                        };
                    }
                }, new AFunction<Entry<K2, V2>, Entry<K, V>>() {

                    @Override
                    public Entry<K, V> apply2(Entry<K2, V2> e) throws Throwable {
                        return new Entry<K, V>() {
                            @Override
                            public K getKey() {
                                return k2ToK1.apply(e.getKey());
                            }

                            @Override
                            public V getValue() {
                                return v2ToV1.apply(e.getValue());
                            }

                            @Override
                            public V setValue(V value) {
                                return v2ToV1.apply(e.setValue(v1ToV2.apply(value)));
                            }
                        };
                    }
                });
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
            public boolean containsKey(Object key) {
                return self.containsKey(k2ToK1.apply(RU.cast(key)));
            }

            @Override
            public boolean containsValue(Object value) {
                return self.containsValue(v2ToV1.apply(RU.cast(value)));
            }

            @Override
            public V2 get(Object key) {
                // The key is converted back before the lookup, and the stored value is converted
                // forward. For example, with k2ToK1 = s -> Integer.parseInt(s), get("5") reads
                // self.get(5).
                return v1ToV2.apply(self.get(k2ToK1.apply(RU.cast(key))));
            }

            @Nullable
            @Override
            public V2 put(K2 key, V2 value) {
                // The previous value returned by self.put is converted forward, so a fresh key
                // yields v1ToV2.apply(null).
                return v1ToV2.apply(self.put(k2ToK1.apply(key), v2ToV1.apply(value)));
            }

            @Override
            public V2 remove(Object key) {
                return v1ToV2.apply(self.remove(k2ToK1.apply(RU.cast(key))));
            }
        };
    }

    /**
     * Builds a separate map re-keyed by k1ToK2 from each key and its value. Only changes made
     * after this call reach it, because current entries are not copied.
     */
    default <K2> RMap<K2, V> mapKey(ABiFunction<K, V, K2> k1ToK2) {
        RMap<K2, V> res = RCol.map();
        this.forRemove().add(e -> {
            // The removed key is recomputed from the removed entry, so k1ToK2 must give the same
            // result for a value as it gave when that value was put.
            K2 k2 = k1ToK2.apply(e.getKey(), e.getValue());
            res.remove(k2);
        });
        this.forUpdate().add(e -> {
            K2 k2 = k1ToK2.apply(e.key, e.newValue);
            res.put(k2, e.newValue);
        });
        return res;
    }

    @Override
    default void putAll(@NotNull Map<? extends K, ? extends V> m) {
        // Goes through put one entry at a time, so each entry follows the same path as a single
        // put.
        for (Entry<? extends K, ? extends V> e : m.entrySet()) {
            this.put(e.getKey(), e.getValue());
        }
    }

    @Override
    default void clear() {
        // Empties the map through the entry-set iterator, so each entry is removed by that
        // iterator's remove.
        Iterator<Entry<K, V>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    @NotNull
    @Override
    RSet<K> keySet();

    @NotNull
    @Override
    RCollection<V> values();

    @NotNull
    @Override
    RSet<Entry<K, V>> entrySet();


    /**
     * Returns src unchanged when it already is an RMap. Otherwise it wraps src in RMapBySrc.
     */
    static <K, V> RMap<K, V> of(Map<K, V> src) {
        if (src instanceof RMap) {
            return RU.cast(src);
        }
        return new RMapBySrc<K, V>(src);
    }

}
