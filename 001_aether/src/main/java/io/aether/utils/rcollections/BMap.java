/*
 * Caches values under keys and lets callers wait for keys whose values are missing. A lookup of an
 * unknown key makes an Entry in the map and queues the key. A consumer drains that queue with
 * pollNextRequest or pollAllRequests and answers through put, putError or putUnknownBatch, each of
 * which completes the listeners waiting on the entry. Values are held by soft references, so a
 * collected value is dropped and requested again on its next lookup. A shared timer task calls
 * checkTimeouts on every registered map to fail entries that got no answer and to drop entries
 * whose values were collected.
 */
package io.aether.utils.rcollections;

import io.aether.logger.Log;
import io.aether.utils.RU;
import io.aether.utils.WeakCollection;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.Future;
import io.aether.utils.tuples.Tuple2;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

/**
 * A thread-safe repository (BMap) where values are retrieved by keys.
 * BMap is consumer-oriented: pollNextRequest returns keys to resolve.
 */
public class BMap<K, V> {
    /**
     * One shared instance, stored as the error of entries made while the request queue is full;
     * listen0 checks it by identity and does not retry it.
     */
    private static final Exception ERROR_ENTRY = new RuntimeException("Queue overflow");
    /**
     * Given to entries that were polled but not answered in time; since it is neither of the
     * identity-checked errors, a waiting listener still inside its deadline retries.
     */
    private static final Exception networkTimeout = new TimeoutException("Network timeout");
    private static final WeakCollection<BMap<?, ?>> allMaps = new WeakCollection<>();

    /**
     * Overriding fillInStackTrace skips the stack capture for this shared instance, which is only
     * ever compared by identity.
     */
    private static final Exception CLIENT_NOT_FOUND = new TimeoutException("Client not registered in persistent DB") {
        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    };

    /**
     * Alias used for the identity checks in getOrCreateEntry and in Entry's retry rule.
     */
    static final Exception CLIENT_NOT_FOUND_STATIC = CLIENT_NOT_FOUND;
    /**
     * Built per map so the message names the map whose unpolled entry gave up.
     */
    private final Exception abandonedInRequestQueue;

    static {
        // Every 1000 ms the timeout pass runs over all maps that were added to allMaps in the
        // constructor.
        RU.scheduleAtFixedRate(1000L, TimeUnit.MILLISECONDS, () -> {
            // Any Throwable is swallowed, which ends this tick's pass early but lets the task keep
            // running.
            try {
                for (var m : allMaps) {
                    m.checkTimeouts();
                }
            } catch (Throwable ignored) {
            }
        });
    }

    private final ConcurrentHashMap<K, Entry<V>> map = new ConcurrentHashMap<>();
    /**
     * Keys waiting for the consumer; getOrCreateEntry adds a key only when it puts a fresh pending
     * entry in the map.
     */
    private final ConcurrentLinkedQueue<K> toRequestQueue = new ConcurrentLinkedQueue<>();

    private final String mapName;
    /**
     * Falls back to 30000 ms when the given value is zero or negative.
     */
    private final long globalTimeoutMs;
    /**
     * Caps the request queue; past it, lookups of new keys get an ERROR_ENTRY entry instead of
     * being queued.
     */
    private final int maxQueueSize;

    /**
     * These counters are read and reset to zero by printStats, so each report covers only the time
     * since the last one.
     */
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder timeouts = new LongAdder();
    private final LongAdder overflows = new LongAdder();

    /**
     * Shared by every ValueRef of this map; processReferenceQueue drains it to drop entries whose
     * values were collected.
     */
    private final ReferenceQueue<V> refQueue = new ReferenceQueue<>();

    public BMap(String mapName, long timeoutMs, int maxQueueSize) {
        this.mapName = mapName;
        this.globalTimeoutMs = timeoutMs > 0 ? timeoutMs : 30000;
        this.maxQueueSize = maxQueueSize > 0 ? maxQueueSize : 10000;
        this.abandonedInRequestQueue = new TimeoutException("Abandoned in request queue: " + mapName);
        // Registration makes the static timer task run checkTimeouts for this map.
        allMaps.add(this);
    }

    public static class NotFoundException extends Exception {
        public NotFoundException(String message) {
            super(message);
        }

        public NotFoundException() {
            super("Entry not found");
        }

    }

    /**
     * Default wait in seconds for the overloads without a timeout; it is static and public, so a
     * change affects every map.
     */
    public static int secondTimeout = 5;

    public ARFuture<V> getFuture(K key) {
        return getFuture(secondTimeout, key);
    }

    /**
     * A thin bridge: get either completes the future at once from the cache or when the entry is
     * resolved or failed.
     */
    public ARFuture<V> getFuture(int timeout, K key) {
        var future = ARFuture.<V>make();
        get(key, timeout, Future.of(future));
        return future;
    }

    /**
     * An exception thrown by the mapping function becomes an error of the returned future, not of
     * the lookup.
     */
    public <E> ARFuture<E> getAllAsFuture(int timeout, K[] keys, AFunction<List<V>, E> result) {
        ARFuture<E> res = ARFuture.make();
        getAll(timeout, keys, new Future<>() {
            @Override
            public void onResolved(List<V> value) {
                try {
                    res.done(result.apply(value));
                } catch (Exception e) {
                    res.error(e);
                }
            }

            @Override
            public void onError(int time, Exception error) {
                res.error(error);
            }
        });
        return res;
    }

    public <E> ARFuture<E> getTryAllAsFuture(int timeout, K[] keys, AFunction<Tuple2<List<V>, List<Exception>>, E> result) {
        ARFuture<E> res = ARFuture.make();
        getTryAll(timeout, keys, new Future<>() {
            @Override
            public void onResolved(Tuple2<List<V>, List<Exception>> value) {
                try {
                    res.done(result.apply(value));
                } catch (Exception e) {
                    res.error(e);
                }
            }

            @Override
            public void onError(int time, Exception error) {
                res.error(error);
            }
        });
        return res;
    }

    /**
     * All-or-nothing lookup: the result gets the values in key order, or only the first error met.
     * For keys {a, b} with a cached and b pending, remaining goes 2 to 1 at once and 1 to 0 when
     * b's listener fires, which resolves the list.
     */
    public void getAll(int timeout, K[] keys, Future<List<V>> result) {
        if (keys == null || keys.length == 0) {
            result.onResolved(List.of());
            return;
        }

        final int size = keys.length;
        V[] data = (V[]) new Object[size];
        AtomicInteger remaining = new AtomicInteger(size);
        AtomicReference<Exception> firstError = new AtomicReference<>();

        for (int i = 0; i < size; i++) {
            // Stops creating entries for the remaining keys once a listener has already reported
            // an error.
            if (firstError.get() != null) break;
            final int index = i;
            Entry<V> entry = getOrCreateEntry(keys[i]);
            V val = entry.getValue();
            if (val != null) {
                data[index] = val;
                if (remaining.decrementAndGet() == 0 && firstError.get() == null) {
                    result.onResolved(List.of(data));
                }
            } else if (entry.isError()) {
                // An already failed entry ends the call at once; listeners added for earlier keys
                // stay registered, but their values are ignored because firstError is set.
                firstError.compareAndSet(null, entry.getError());
                remaining.set(0);
                result.onError(0, firstError.get());
                return;
            } else {
                entry.listen(timeout, new Future<>() {
                    @Override
                    public void onResolved(V value) {
                        // Values that arrive after an error are dropped so the result is not
                        // resolved after it was failed.
                        if (firstError.get() != null) return;
                        data[index] = value;
                        if (remaining.decrementAndGet() == 0) {
                            result.onResolved(List.of(data));
                        }
                    }

                    @Override
                    public void onError(int time, Exception error) {
                        // Only the listener that sets firstError first reports; later errors are
                        // silent.
                        if (firstError.compareAndSet(null, error)) {
                            remaining.set(0);
                            result.onError(time, error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Never fails: each key ends up as a value or an error at its own index, and the result fires
     * once every key has settled. For three keys where one is cached, one has already failed and
     * one times out, values is [v, null, null] and errors is [null, e1, e2].
     */
    public void getTryAll(int timeout, K[] keys, Future<Tuple2<List<V>, List<Exception>>> result) {
        if (keys == null || keys.length == 0) {
            result.onResolved(Tuple2.of(List.of(), List.of()));
            return;
        }
        final int size = keys.length;
        V[] values = (V[]) new Object[size];
        Exception[] errors = new Exception[size];
        AtomicInteger remaining = new AtomicInteger(size);

        for (int i = 0; i < size; i++) {
            final int index = i;
            Entry<V> entry = getOrCreateEntry(keys[i]);
            V val = entry.getValue();
            if (val != null) {
                values[index] = val;
                if (remaining.decrementAndGet() == 0) {
                    result.onResolved(Tuple2.of(Arrays.asList(values), Arrays.asList(errors)));
                }
            } else if (entry.isError()) {
                errors[index] = entry.getError();
                if (remaining.decrementAndGet() == 0) {
                    result.onResolved(Tuple2.of(Arrays.asList(values), Arrays.asList(errors)));
                }
            } else {
                entry.listen(timeout, new Future<>() {
                    @Override
                    public void onResolved(V value) {
                        values[index] = value;
                        if (remaining.decrementAndGet() == 0) {
                            result.onResolved(Tuple2.of(Arrays.asList(values), Arrays.asList(errors)));
                        }
                    }

                    @Override
                    public void onError(int time, Exception error) {
                        errors[index] = error;
                        if (remaining.decrementAndGet() == 0) {
                            result.onResolved(Tuple2.of(Arrays.asList(values), Arrays.asList(errors)));
                        }
                    }
                });
            }
        }
    }

    public void getTryAll(int timeout, K key1, K key2, Future<Tuple2<List<V>, List<Exception>>> result) {
        // The array is really an Object[] cast to K[], which works because getTryAll only indexes
        // it.
        K[] keys = (K[]) new Object[]{key1, key2};
        getTryAll(timeout, keys, result);
    }

    public void getTryAll(int timeout, K key1, K key2, K key3, Future<Tuple2<List<V>, List<Exception>>> result) {
        K[] keys = (K[]) new Object[]{key1, key2, key3};
        getTryAll(timeout, keys, result);
    }

    /**
     * Like getTryAll, but errors are thrown away: a failed key just leaves null at its index in
     * the array.
     */
    public void getTryAllValues(int timeout, K[] keys, Future<V[]> result) {
        if (keys == null || keys.length == 0) {
            result.onResolved((V[]) new Object[0]);
            return;
        }
        final int size = keys.length;
        V[] values = (V[]) new Object[size];
        AtomicInteger remaining = new AtomicInteger(size);

        for (int i = 0; i < size; i++) {
            final int index = i;
            Entry<V> entry = getOrCreateEntry(keys[i]);
            V val = entry.getValue();
            if (val != null) {
                values[index] = val;
                if (remaining.decrementAndGet() == 0) {
                    result.onResolved(values);
                }
            } else if (entry.isError()) {
                if (remaining.decrementAndGet() == 0) {
                    result.onResolved(values);
                }
            } else {
                entry.listen(timeout, new Future<>() {
                    @Override
                    public void onResolved(V value) {
                        values[index] = value;
                        if (remaining.decrementAndGet() == 0) {
                            result.onResolved(values);
                        }
                    }

                    @Override
                    public void onError(int time, Exception error) {
                        if (remaining.decrementAndGet() == 0) {
                            result.onResolved(values);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports every key to perItemCallback as (value, null) or (null, error), on the calling
     * thread for settled entries or on the resolving thread otherwise, then gives countResult the
     * number of successes.
     */
    public void getTryAll(int timeout, K[] keys, ABiConsumer<V, Exception> perItemCallback, Future<Integer> countResult) {
        if (keys == null || keys.length == 0) {
            countResult.onResolved(0);
            return;
        }
        AtomicInteger remaining = new AtomicInteger(keys.length);
        AtomicInteger successCount = new AtomicInteger(0);

        for (K key : keys) {
            Entry<V> entry = getOrCreateEntry(key);
            V val = entry.getValue();
            if (val != null) {
                perItemCallback.accept(val, null);
                successCount.incrementAndGet();
                if (remaining.decrementAndGet() == 0) countResult.onResolved(successCount.get());
            } else if (entry.isError()) {
                perItemCallback.accept(null, entry.getError());
                if (remaining.decrementAndGet() == 0) countResult.onResolved(successCount.get());
            } else {
                entry.listen(timeout, new Future<>() {
                    @Override
                    public void onResolved(V value) {
                        perItemCallback.accept(value, null);
                        successCount.incrementAndGet();
                        if (remaining.decrementAndGet() == 0) countResult.onResolved(successCount.get());
                    }

                    @Override
                    public void onError(int time, Exception error) {
                        perItemCallback.accept(null, error);
                        if (remaining.decrementAndGet() == 0) countResult.onResolved(successCount.get());
                    }
                });
            }
        }
    }

    public void getAll(int timeout, K key1, K key2, Future<List<V>> result) {
        K[] keys = (K[]) new Object[]{key1, key2};
        getAll(timeout, keys, result);
    }

    public void getAll(int timeout, K key1, K key2, K key3, Future<List<V>> result) {
        K[] keys = (K[]) new Object[]{key1, key2, key3};
        getAll(timeout, keys, result);
    }

    public void get(K key, Future<V> callback) {
        get(key, secondTimeout, callback);
    }

    /**
     * Getting the entry queues the key when the entry is new, so a plain lookup is enough to ask
     * the consumer for the value.
     */
    public void get(K key, int timeoutSeconds, Future<V> callback) {
        Entry<V> entry = getOrCreateEntry(key);
        entry.listen(timeoutSeconds, callback);
    }

    /**
     * Never makes an entry or queues a key; a key that has an entry but no value counts as neither
     * a hit nor a miss.
     */
    public V getNow(K key) {
        var entry = map.get(key);
        if (entry != null) {
            V val = entry.getValue();
            if (val != null) hits.increment();
            return val;
        }
        misses.increment();
        return null;
    }

    /**
     * Unlike pollNextRequest, this neither skips keys that are already resolved nor stamps sentAt,
     * so those entries are held to the longer unsent timeout.
     */
    public Collection<K> pollAllRequests() {
        List<K> res = new ArrayList<>();
        RU.readAll(toRequestQueue, res::add);
        return res;
    }

    public void pollAllRequest(AConsumer<K> c) {
        while (true) {
            K e = pollNextRequest();
            if (e == null) break;
            c.accept(e);
        }
    }

    /**
     * Stamping sentAt moves the entry from the 4x unsent timeout to the plain globalTimeoutMs
     * window in checkTimeouts.
     */
    public K pollNextRequest() {
        K key = toRequestQueue.poll();
        if (key == null) {
            return null;
        }
        Entry<V> entry = map.get(key);
        if (entry != null) {
            if (entry.getValue() != null) {
                // A key whose value arrived while it sat in the queue needs no request, so the
                // next key is tried instead.
                return pollNextRequest();
            }
            entry.sentAt = System.currentTimeMillis();
        }
        return key;
    }

    /**
     * Fails only keys that already have entries, with CLIENT_NOT_FOUND; a later lookup of such a
     * key replaces the failed entry and queues it again.
     */
    public void putUnknownBatch(Collection<K> keys) {
        int t = RU.timeSeconds();
        List<Entry<V>> entriesToFail = new ArrayList<>();
        for (K key : keys) {
            map.computeIfPresent(key, (k, existing) -> {
                toRequestQueue.remove(k);
                entriesToFail.add(existing);
                return existing;
            });
        }
        // Failing runs after all the compute calls, so listener code never runs inside the map's
        // locked section.
        for (Entry<V> entry : entriesToFail) {
            entry.fail(t, CLIENT_NOT_FOUND);
        }
    }

    /**
     * Creates the entry if none exists, so a value pushed before anyone asked is still cached;
     * taking the key out of the queue keeps the consumer from fetching it again.
     */
    public void put(K key, V value) {
        AtomicReference<Entry<V>> entryRef = new AtomicReference<>();
        map.compute(key, (k, existing) -> {
            if (existing == null) {
                existing = new Entry<>(this, k, refQueue);
            }
            toRequestQueue.remove(k);
            entryRef.set(existing);
            return existing;
        });
        Entry<V> entry = entryRef.get();
        if (entry != null) {
            entry.resolve(value);
        }
    }

    /**
     * Merges into an existing value: if one is present, updater gets (current, newValue) and
     * current stays stored and is returned; otherwise newValue is stored. Either way resolve wraps
     * the stored value in a new soft reference and wakes the listeners.
     */
    public V put(K key, V newValue, ABiConsumer<V, V> updater) {
        AtomicReference<V> stored = new AtomicReference<>();
        Entry<V> result = map.compute(key, (k, entry) -> {
            if (entry == null) {
                entry = new Entry<>(this, k, refQueue);
                stored.set(newValue);
            } else {
                V current = entry.getValue();
                if (current == null) {
                    stored.set(newValue);
                } else {
                    updater.accept(current, newValue);
                    stored.set(current);
                }
            }
            toRequestQueue.remove(k);
            return entry;
        });
        // Listeners must not run inside the map's compute.
        result.resolve(stored.get());
        return stored.get();
    }

    /**
     * Keys without an entry are ignored, so an error for a key nobody asked about leaves no trace.
     */
    public void putError(K key, Exception e) {
        AtomicReference<Entry<V>> entryRef = new AtomicReference<>();
        map.computeIfPresent(key, (k, existing) -> {
            toRequestQueue.remove(k);
            entryRef.set(existing);
            return existing;
        });
        Entry<V> entry = entryRef.get();
        if (entry != null) {
            entry.fail(RU.timeSeconds(), e);
        }
    }

    /**
     * Uses two windows: with the 30000 ms default, a polled entry fails after 30 s and an entry
     * never polled fails after 120 s. Failed and collected entries also have no value, so they are
     * swept out by the same rules.
     */
    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        int t = RU.timeSeconds();
        processReferenceQueue();
        for (var e : map.entrySet()) {
            var key = e.getKey();
            Entry<V> entry = e.getValue();
            // A resolved entry is never timed out here.
            if (entry.getValue() != null) continue;

            if (entry.sentAt > 0) {
                if (now - entry.sentAt > globalTimeoutMs) {
                    // remove(key, entry) succeeds only if the map still holds this same entry, so
                    // an entry replaced meanwhile by getOrCreateEntry is left alone.
                    if (map.remove(key, entry)) {
                        toRequestQueue.remove(key);
                        timeouts.increment();
                        entry.fail(t, networkTimeout);
                    }
                }
            } else {
                if (now - entry.requestedAt > globalTimeoutMs * 4) {
                    if (map.remove(key, entry)) {
                        toRequestQueue.remove(key);
                        entry.fail(t, abandonedInRequestQueue);
                    }
                }
            }
        }
    }

    /**
     * Counts every entry, including pending and failed ones.
     */
    public int size() {
        return map.size();
    }

    public void printStats() {
        // network_waiting is pending entries minus queued keys; the two reads are not taken
        // together, so the figure is only approximate.
        long pendingInMap = map.values().stream().filter(e -> e.getValue() == null && !e.isError()).count();
        int inQueue = toRequestQueue.size();
        Log.info("BMap Stats [$mapName]",
                "mapName", mapName,
                "total_cache", map.size(),
                "queue_pending", inQueue,
                "network_waiting", pendingInMap - inQueue,
                "hits", hits.sumThenReset(),
                "misses", misses.sumThenReset(),
                "overflows", overflows.sumThenReset(),
                "timeouts", timeouts.sumThenReset());
    }

    /**
     * Each iteration walks the live map and yields only values that are still reachable.
     */
    private final Iterable<V> resolvedValues = () -> new ResolvedIterator<>(map.values().iterator());

    public Iterable<V> values() {
        return resolvedValues;
    }

    /**
     * A live view of the map's keys, which also holds keys that are pending or failed.
     */
    public Set<K> keySet() {
        return map.keySet();
    }

    /**
     * compute makes the check and the insert atomic per key, so callers racing on one key share
     * one entry and the key is queued once.
     */
    private Entry<V> getOrCreateEntry(K key) {
        return map.compute(key, (k, entry) -> {
            // A key that was reported unknown is asked for again on the next lookup instead of
            // failing forever.
            if (entry != null && entry.isError() && entry.getError() == CLIENT_NOT_FOUND_STATIC) {
                entry = null;
            }
            // A value that was collected is requested again.
            if (entry != null && entry.valueRef.get() != null && entry.getValue() == null) {
                entry = null;
            }
            if (entry == null) {
                // An overflow entry stays in the map without being queued, so further lookups of
                // that key fail at once until checkTimeouts removes it after four times
                // globalTimeoutMs.
                if (toRequestQueue.size() >= maxQueueSize) {
                    overflows.increment();
                    return new Entry<>(this, k, refQueue, ERROR_ENTRY);
                }
                toRequestQueue.add(k);
                return new Entry<>(this, k, refQueue);
            }
            return entry;
        });
    }

    /**
     * Removes an entry only if it still holds the collected reference; a later resolve installs a
     * new ValueRef, so the compareAndSet fails and the fresh value survives.
     */
    private void processReferenceQueue() {
        Reference<? extends V> ref;
        while ((ref = refQueue.poll()) != null) {
            if (ref instanceof ValueRef) {
                ValueRef<K, V> valueRef = (ValueRef<K, V>) ref;
                K key = valueRef.getKey();
                Entry<V> entry = map.get(key);
                if (entry != null && entry.clearIfValueRefMatches(valueRef)) {
                    map.remove(key, entry);
                }
            }
        }
    }

    /**
     * Carries the key so a reference that comes off the reference queue can be traced back to its
     * map entry.
     */
    private static final class ValueRef<K, V> extends SoftReference<V> {
        private final K key;

        ValueRef(V referent, K key, ReferenceQueue<? super V> q) {
            super(referent, q);
            this.key = key;
        }

        K getKey() {
            return key;
        }
    }

    /**
     * Skips entries without a live value; nextVal holds one value found ahead, so repeated hasNext
     * calls do not consume entries.
     */
    private static final class ResolvedIterator<V> implements Iterator<V> {
        private final Iterator<Entry<V>> it;
        private V nextVal;

        ResolvedIterator(Iterator<Entry<V>> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            if (nextVal != null) return true;
            while (it.hasNext()) {
                V val = it.next().getValue();
                if (val != null) {
                    nextVal = val;
                    return true;
                }
            }
            return false;
        }

        @Override
        public V next() {
            if (!hasNext()) throw new NoSuchElementException();
            V res = nextVal;
            nextVal = null;
            return res;
        }
    }

    /**
     * Per-key state: a soft reference to the value, or an error, plus the listeners waiting for
     * either; resolve and fail drain the listeners once each.
     */
    private static final class Entry<V> {
        final BMap<?, ?> bMap;
        final Object key;

        Entry(BMap<?, ?> bMap, Object key, ReferenceQueue<V> refQueue) {
            this.bMap = bMap;
            this.key = key;
            this.refQueue = refQueue;
            this.requestedAt = System.currentTimeMillis();
        }

        /**
         * An entry made with an error fails every listener at once, without waiting.
         */
        Entry(BMap<?, ?> bMap, Object key, ReferenceQueue<V> refQueue, Exception error) {
            this.bMap = bMap;
            this.key = key;
            this.refQueue = refQueue;
            this.error = error;
            this.requestedAt = System.currentTimeMillis();
        }

        /**
         * Creation time, used by checkTimeouts for entries never polled.
         */
        final long requestedAt;
        final ConcurrentLinkedQueue<Future<V>> listeners = new ConcurrentLinkedQueue<>();
        final AtomicReference<SoftReference<V>> valueRef = new AtomicReference<>();
        final ReferenceQueue<V> refQueue;
        /**
         * Zero until pollNextRequest hands the key out, which checkTimeouts takes as "not sent".
         */
        volatile long sentAt;
        /**
         * Both flags are cleared by resolve, so a later put recovers an entry that had failed.
         */
        volatile boolean failed = false;
        volatile Exception error;

        /**
         * Resolved means a reference is set and its referent has not been collected.
         */
        boolean isResolved() {
            var ref = valueRef.get();
            return ref != null && ref.get() != null;
        }

        V getValue() {
            var ref = valueRef.get();
            return ref == null ? null : ref.get();
        }

        boolean isError() {
            return error != null;
        }

        Exception getError() {
            return error;
        }

        /**
         * A new ValueRef every time means an earlier, collected reference can no longer match in
         * clearIfValueRefMatches.
         */
        void resolve(V value) {
            SoftReference<V> newRef = new ValueRef<>(value, key, refQueue);
            valueRef.set(newRef);
            this.error = null;
            this.failed = false;
            notifyResolved(value);
        }

        /**
         * Clearing the value reference makes getValue return null, so lookups see the error.
         */
        void fail(int time, Exception e) {
            this.error = e;
            this.valueRef.set(null);
            this.failed = true;
            notifyError(time, e);
        }

        /**
         * Turns the relative timeout into an absolute deadline in seconds, which the retry in
         * listen0 keeps.
         */
        void listen(int timeoutSeconds, Future<V> listener) {
            var deadline = RU.timeSeconds() + timeoutSeconds;
            listen0(deadline, listener);
        }

        /**
         * Answers at once when the entry already has an error or a value; otherwise it registers a
         * wrapper and checks again, because resolve or fail may have drained the listeners between
         * the first check and the add. remove succeeds only if the drain missed the wrapper, so
         * the listener is called once.
         */
        private void listen0(int deadline, Future<V> listener) {
            if (failed || isError()) {
                listener.onError(0, error);
                return;
            }
            V val = getValue();
            if (val != null) {
                listener.onResolved(val);
                return;
            }

            Future<V> wrapped = new Future<>() {
                // Guards against a second call on the final outcome of this wrapper.
                private final AtomicBoolean fired = new AtomicBoolean();

                @Override
                public void onResolved(V value) {
                    if (fired.compareAndSet(false, true)) listener.onResolved(value);
                }

                @Override
                public void onError(int time, Exception error) {
                    // Errors other than unknown-client and overflow are retried while time
                    // remains: a network timeout 3 s into a 5 s deadline issues a new get with 2 s
                    // left, and since checkTimeouts removed this entry, that get makes and queues
                    // a fresh one.
                    if (RU.timeSeconds() <= deadline && error != BMap.CLIENT_NOT_FOUND_STATIC && error != BMap.ERROR_ENTRY) {
                        ((BMap) bMap).get(key, deadline - RU.timeSeconds(), (Future) listener);
                    } else {
                        if (fired.compareAndSet(false, true)) {
                            listener.onError(time, error);
                        }
                    }
                }
            };

            listeners.add(wrapped);

            if (!failed && !isError()) {
                val = getValue();
                if (val != null) {
                    if (listeners.remove(wrapped)) {
                        listener.onResolved(val);
                    }
                }
            } else {
                if (listeners.remove(wrapped)) {
                    listener.onError(0, error);
                }
            }
        }

        /**
         * Succeeds only for the exact reference still installed, which processReferenceQueue needs
         * before it removes the entry.
         */
        boolean clearIfValueRefMatches(SoftReference<V> ref) {
            return valueRef.compareAndSet(ref, null);
        }

        /**
         * poll takes each listener off the queue before calling it, so each is notified at most
         * once, on the thread that called resolve.
         */
        private void notifyResolved(V value) {
            Future<V> l;
            while ((l = listeners.poll()) != null) {
                l.onResolved(value);
            }
        }

        private void notifyError(int time, Exception e) {
            Future<V> l;
            while ((l = listeners.poll()) != null) {
                l.onError(time, e);
            }
        }
    }
}
