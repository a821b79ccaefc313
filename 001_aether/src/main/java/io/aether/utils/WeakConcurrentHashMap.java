/*
 * Maps keys to values like a ConcurrentHashMap while letting the keys be garbage collected. Each
 * stored key is wrapped in a WeakKey registered with the map's own reference queue; when a key
 * dies its WeakKey is enqueued, and a shared periodic task drains the queue of every live map and
 * removes those entries. Lookups wrap the argument in a strong, unqueued sample key whose equals
 * falls back to that object, so a probe matches a stored key whose referent is equal. Each map
 * registers a MapTracker weak reference at construction, and once the map itself is collected the
 * tracker is queued and dropped from the global list.
 */
package io.aether.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

import org.jetbrains.annotations.NotNull;

/**
 * A thread-safe hash map like {@link java.util.concurrent.ConcurrentHashMap} but with weakly referenced keys.
 * Keys are compared using their {@link Object#equals(Object o)} method.
 * Entries whose keys have been garbage collected are removed by a periodic global cleanup task.
 * As values are being referenced strongly, values must not strongly reference their associated keys
 * or otherwise prevent their garbage collection.
 *
 * @param <K> The type of the map's keys.
 * @param <V> The type of the map's values.
 */
public class WeakConcurrentHashMap<K, V> implements ConcurrentMap<K, V> {

    /**
     * Global list of trackers for all WeakConcurrentHashMap instances for cleanup
     */
    private final static List<MapTracker> ALL_TRACKERS = new CopyOnWriteArrayList<>();

    /**
     * Queue for tracking dead MapTrackers
     */
    private final static ReferenceQueue<WeakConcurrentHashMap<?, ?>> TRACKER_QUEUE = new ReferenceQueue<>();

    /**
     * Global cleanup task that periodically cleans all weak references automatically
     */
    private final static ScheduledFuture<?> CLEANER_TASK = RU.scheduleAtFixedRate(1000L, () -> {
        // Clean all registered maps
        for (MapTracker tracker : ALL_TRACKERS) {
            // Null once the map has been collected; its tracker is then removed below.
            WeakConcurrentHashMap<?, ?> map = tracker.get();
            if (map != null) {
                map.flushMem();
            }
        }
        // Remove dead trackers
        MapTracker tracker;
        // Trackers arrive here only after their map has been collected, which keeps ALL_TRACKERS
        // from growing with dead maps.
        while ((tracker = (MapTracker) TRACKER_QUEUE.poll()) != null) {
            ALL_TRACKERS.remove(tracker);
        }
    });
    /**
     * Entries stay until flushMem removes them, so the entry of a cleared key still counts toward
     * size and values until the next cleanup pass.
     */
    private final ConcurrentMap<WeakKey<K>, V> body;
    private final ReferenceQueue<K> referenceQueue;

    public WeakConcurrentHashMap() {
        super();
        referenceQueue = new ReferenceQueue<>();
        body = new ConcurrentHashMap<>();
        // The tracker holds the map only weakly, so registering does not keep the map alive.
        ALL_TRACKERS.add(new MapTracker(this, referenceQueue));
    }

    private void flushMem() {
        WeakKey<K> weakKey;
        // Removal works even though the key's referent is gone: ConcurrentHashMap matches the very
        // same WeakKey object by identity (equals returns true for obj == this), while every other
        // key compares unequal to it.
        while ((weakKey = RU.cast(referenceQueue.poll())) != null) {
            body.remove(weakKey);
        }
    }

    /**
     * Builds a lookup-only key that holds the given object strongly and is never enqueued.
     */
    private WeakKey<K> makeSampleKey(Object key) {
        return new WeakKey<>(key);
    }

    @Override
    public V put(@NotNull K key, V value) {
        // A null key throws NullPointerException from hashCode. If an equal live key is already
        // stored, ConcurrentHashMap keeps the stored WeakKey and replaces only the value.
        return body.put(new WeakKey<>(key, referenceQueue), value);
    }

    @Override
    public V get(Object key) {
        // For example, a stored key "a" and a probe of new String("a") share a hash; the stored
        // side compares its live referent and the probe compares its identity, so they match. A
        // null argument throws from hashCode.
        return body.get(makeSampleKey(key));
    }

    @Override
    public V remove(Object key) {
        return body.remove(makeSampleKey(key));
    }

    @Override
    public int size() {
        // Counts entries whose keys were collected but not yet flushed.
        return body.size();
    }

    @Override
    public boolean isEmpty() {
        return body.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return body.containsKey(makeSampleKey(key));
    }

    @Override
    public boolean containsValue(Object value) {
        // Also sees the values of entries that are not yet flushed.
        return body.containsValue(value);
    }

    @Override
    public V putIfAbsent(@NotNull final K key, final V value) {
        return body.putIfAbsent(new WeakKey<>(key, referenceQueue), value);
    }

    @Override
    public boolean remove(@NotNull final Object key, final Object value) {
        return body.remove(makeSampleKey(key), value);
    }

    @Override
    public boolean replace(@NotNull final K key, @NotNull final V oldValue, @NotNull final V newValue) {
        // The queued WeakKey built here serves only to locate the entry; it never replaces the
        // stored key.
        return body.replace(new WeakKey<>(key, referenceQueue), oldValue, newValue);
    }

    @Override
    public V replace(@NotNull final K key, @NotNull final V value) {
        return body.replace(new WeakKey<>(key, referenceQueue), value);
    }

    @Override
    public void putAll(@NotNull final Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            // Each entry goes through put so that every key is wrapped weakly.
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        body.clear();
    }

    @Override
    @NotNull
    public Set<K> keySet() {
        return new java.util.AbstractSet<K>() {
            @Override
            public int size() {
                // This can exceed the number of keys that iteration yields, since it includes
                // cleared entries.
                return body.size();
            }

            @Override
            public boolean contains(final Object o) {
                return WeakConcurrentHashMap.this.containsKey(o);
            }

            @Override
            @NotNull
            public Iterator<K> iterator() {
                // Walks the backing keys and skips those whose referent is gone; each key returned
                // is held strongly until the next step.
                final Iterator<WeakKey<K>> it = body.keySet().iterator();
                return new Iterator<K>() {
                    K nextKey = null;
                    K lastKey = null;

                    @Override
                    public boolean hasNext() {
                        // A key that was already fetched is kept, so repeated hasNext calls do not
                        // skip elements.
                        if (nextKey != null) {
                            return true;
                        }
                        while (it.hasNext()) {
                            final WeakKey<K> weakKey = it.next();
                            final K k = weakKey.get();
                            if (k != null) {
                                nextKey = k;
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public K next() {
                        if (!hasNext()) {
                            throw new java.util.NoSuchElementException();
                        }
                        final K k = nextKey;
                        nextKey = null;
                        lastKey = k;
                        return k;
                    }

                    @Override
                    public void remove() {
                        // Follows the Iterator contract: remove is allowed only after next and at
                        // most once per element.
                        if (lastKey == null) {
                            throw new IllegalStateException();
                        }
                        // Removes through the outer map using the saved strong key, not through
                        // the backing iterator.
                        WeakConcurrentHashMap.this.remove(lastKey);
                        lastKey = null;
                    }
                };
            }
        };
    }

    @Override
    @NotNull
    public Collection<V> values() {
        // Returns the backing values view directly, so it includes values of entries not yet
        // flushed, and removals through it change the map.
        return body.values();
    }

    @Override
    @NotNull
    @SuppressWarnings("MutableEntrySet")
    public Set<Entry<K, V>> entrySet() {
        return new java.util.AbstractSet<Entry<K, V>>() {
            @Override
            public int size() {
                return body.size();
            }

            @Override
            public boolean contains(final Object o) {
                // Membership is decided by a fresh lookup of the entry's key followed by an
                // equality test on the value.
                if (!(o instanceof Entry)) return false;
                final Entry<?, ?> e = (Entry<?, ?>) o;
                final V value = WeakConcurrentHashMap.this.get(e.getKey());
                return java.util.Objects.equals(value, e.getValue());
            }

            @Override
            @NotNull
            public Iterator<Entry<K, V>> iterator() {
                final Iterator<Entry<WeakKey<K>, V>> it = body.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    Entry<K, V> nextEntry = null;
                    K lastKey = null;

                    @Override
                    public boolean hasNext() {
                        if (nextEntry != null) {
                            return true;
                        }
                        while (it.hasNext()) {
                            final Entry<WeakKey<K>, V> entry = it.next();
                            final K k = entry.getKey().get();
                            if (k != null) {
                                // The entry is a snapshot: setValue on it changes only this copy,
                                // not the map.
                                nextEntry = new SimpleEntry<>(k, entry.getValue());
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public Entry<K, V> next() {
                        if (!hasNext()) {
                            throw new java.util.NoSuchElementException();
                        }
                        final Entry<K, V> e = nextEntry;
                        nextEntry = null;
                        // Only the key is kept for remove, so a removal deletes whatever value is
                        // current at that moment.
                        lastKey = e.getKey();
                        return e;
                    }

                    @Override
                    public void remove() {
                        if (lastKey == null) {
                            throw new IllegalStateException();
                        }
                        WeakConcurrentHashMap.this.remove(lastKey);
                        lastKey = null;
                    }
                };
            }
        };
    }

    /**
     * Manually stops the global cleanup task. Call this during program shutdown
     * to ensure clean termination.
     */
    public static void shutdownGlobalCleaner() {
        // Once the task is cancelled, dead keys are no longer purged from any map, and no code
        // restarts it.
        if (CLEANER_TASK != null && !CLEANER_TASK.isDone()) {
            CLEANER_TASK.cancel(true);
        }
    }

    /**
     * Simple implementation of Map.Entry for returning from entrySet()
     */
    private static class SimpleEntry<K, V> implements Map.Entry<K, V> {
        private final K key;
        private V value;

        public SimpleEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            V oldValue = this.value;
            this.value = value;
            return oldValue;
        }
    }

    /**
     * Internal tracker to monitor map lifecycle
     */
    private static final class MapTracker extends WeakReference<WeakConcurrentHashMap<?, ?>> {
        final ReferenceQueue<?> mapRefQueue;

        MapTracker(WeakConcurrentHashMap<?, ?> map, ReferenceQueue<?> q) {
            // Registers with the shared TRACKER_QUEUE so the cleaner learns when this map has been
            // collected.
            super(map, TRACKER_QUEUE);
            this.mapRefQueue = map.referenceQueue;
        }
    }

    /**
     * Specialized WeakKey implementation for proper weak reference handling
     */
    private static class WeakKey<K> extends WeakReference<K> {
        /**
         * Fixed at construction because the referent may vanish while the key sits in a hash
         * bucket; equal objects give equal hashes, so a probe finds the right bucket.
         */
        final int hash;
        final Object identity;

        public WeakKey(K referent, ReferenceQueue<K> q) {
            super(referent, q);
            this.hash = referent.hashCode();
            // Stored keys must not hold the referent strongly, or it could never be collected
            this.identity = null;
        }

        public WeakKey(Object identity) {
            // This key has no referent and no queue, so get() returns null and equals uses
            // identity, which holds the lookup object strongly for the probe's short life.
            super(null, null);
            this.hash = identity.hashCode();
            this.identity = identity;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof WeakKey)) return false;
            final WeakKey<?> other = (WeakKey<?>) obj;
            // A cheap rejection before touching the referents.
            if (this.hash != other.hash) return false;
            Object t = this.get();
            // Sample keys substitute the object they hold for the missing referent.
            if (t == null && this.identity != null) {
                t = this.identity;
            }
            Object o = other.get();
            if (o == null && other.identity != null) {
                o = other.identity;
            }
            // A cleared stored key equals nothing but itself (handled above), so lookups can never
            // hit stale entries.
            if (t == null || o == null) return false;
            return t.equals(o);
        }
    }
}
