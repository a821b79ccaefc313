/*
 * Delegates map operations to src and builds three views once in the constructor. put reports the
 * key with new and old value, remove reports the removed key and value, and entries removed
 * through the entry-set view are forwarded to this map's forRemove. The key-set and values views
 * have event lists of their own that this map does not forward.
 */
package io.aether.utils.rcollections;

import io.aether.utils.RU;
import io.aether.utils.slots.EventConsumer;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps a plain Map as an RMap. A put that changes the value fires forUpdate; removing a present
 * key, also through the entry set, fires forRemove.
 */
public class RMapBySrc<K, V> implements RMap<K, V> {
    private final Map<K, V> src;
    private final EventConsumer<Update<K, V>> forUpdate = new EventConsumer<>();
    private final EventConsumer<Map.Entry<K, V>> forRemove = new EventConsumer<>();
    private final RSet<K> keySet;
    private final RCollection<V> values;
    private final RSet<Entry<K, V>> entrySet;

    public RMapBySrc(Map<K, V> src) {
        this.src = src;
        keySet = new RSetBySrc<>(src.keySet());
        values = new RCollectionBySrc<>(src.values());
        entrySet = new RSetBySrc<>(src.entrySet());
        entrySet.forRemove().add(forRemove::fire);
    }

    @Override
    public EventConsumer<Update<K, V>> forUpdate() {
        return forUpdate;
    }

    @Override
    public EventConsumer<Map.Entry<K, V>> forRemove() {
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
    public boolean containsKey(Object key) {
        return src.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return src.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return src.get(key);
    }

    @Override
    public V put(K key, V value) {
        V old = src.put(key, value);
        // A new key fires too, with old null; putting a value equal to the current one fires
        // nothing.
        if (!Objects.equals(old, value)) {
            forUpdate.fire(new Update<>(key, value, old));
        }
        return old;
    }

    @Override
    public V remove(Object key) {
        // Checking containsKey first tells an absent key from one mapped to null, so removing a
        // key held with a null value still fires forRemove.
        if (!src.containsKey(key)) {
            return null;
        }
        V old = src.remove(key);
        // ConcurrentHashMap and similar concurrent maps reject null values, so a null here means
        // another thread removed the key after the check; no event fires for it.
        if (old == null && src instanceof ConcurrentMap) {
            return null;
        }
        forRemove.fire(new AbstractMap.SimpleEntry<>(RU.cast(key), old));
        return old;
    }

    @NotNull
    @Override
    public RSet<K> keySet() {
        return keySet;
    }

    @NotNull
    @Override
    public RCollection<V> values() {
        return values;
    }

    @NotNull
    @Override
    public RSet<Entry<K, V>> entrySet() {
        return entrySet;
    }
}
