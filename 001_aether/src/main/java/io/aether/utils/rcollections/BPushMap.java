/*
 * A concurrent cache in which readers register callbacks per key and wait until a producer pushes
 * a value or an error for that key. get registers a listener on a per-key Entry inside
 * ConcurrentHashMap.compute. put and putError change the entry's state under its monitor and
 * return a Delivery holding the detached listeners, which dispatch then notifies outside the map
 * lock. A static timer scans each registered map every second. It fails requests pending longer
 * than the timeout with a TimeoutException, and trims failed ("negative") entries once the
 * previous scan counted too many of them.
 */
package io.aether.utils.rcollections;

import io.aether.logger.Log;
import io.aether.utils.RU;
import io.aether.utils.WeakCollection;
import io.aether.utils.flow.Flow;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.Future;
import io.aether.utils.tuples.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

public class BPushMap<K, V> {
    /**
     * Shared by all maps. Error callbacks are handed to it, so onError normally runs off the
     * thread that called putError or ran the timeout scan.
     */
    private static final Executor ERROR_LISTENER_EXECUTOR = createErrorListenerExecutor();
    private static final long DEFAULT_TIMEOUT_MS = 5000;
    /**
     * With these defaults, once a scan counts more than 100000 failed entries, the next tick trims
     * them down to the newest 50000.
     */
    private static final int DEFAULT_MAX_NEGATIVE_ENTRIES = 100000;
    private static final int DEFAULT_RETAINED_NEGATIVE_ENTRIES = 50000;

    /**
     * Each constructed map adds itself here so the static timer below can scan it.
     */
    private static final WeakCollection<BPushMap<?, ?>> allMaps = new WeakCollection<>();
    // Periodically expires pending requests in every live map
    static {
        RU.scheduleAtFixedRate(1000, TimeUnit.MILLISECONDS, () -> {
            for (BPushMap<?, ?> map : allMaps) {
                try {
                    // A failure in one map is logged and the loop continues with the remaining
                    // maps.
                    map.checkTimeouts();
                } catch (Throwable e) {
                    Log.error("BPushMap timeout scan failed", e, "mapName", map.mapName);
                }
            }
        });
    }

    /**
     * Entries stay after resolving or failing until remove or trimming drops them, so a cached
     * error is answered immediately to later get calls.
     */
    private final ConcurrentHashMap<K, Entry<V>> map = new ConcurrentHashMap<>();
    private final String mapName;
    private final long timeoutMs;
    private final int maxNegativeEntries;
    private final int retainedNegativeEntries;
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder timeouts = new LongAdder();
    /**
     * The failed-entry count from the last scan. Trimming is decided on this count, so it happens
     * one tick after the limit is crossed.
     */
    private volatile int previousNegativeCount;

    public BPushMap(String name) {
        this(name, DEFAULT_TIMEOUT_MS, DEFAULT_MAX_NEGATIVE_ENTRIES, DEFAULT_RETAINED_NEGATIVE_ENTRIES);
    }

    public BPushMap(String name, long timeoutMs) {
        this(name, timeoutMs, DEFAULT_MAX_NEGATIVE_ENTRIES, DEFAULT_RETAINED_NEGATIVE_ENTRIES);
    }

    /**
     * Normalizes the arguments. A timeoutMs of 0 becomes 5000. A max of 0 becomes 1. A retained
     * count of -5 becomes 0, and retained 200 with max 100 becomes 100.
     */
    BPushMap(String name, long timeoutMs, int maxNegativeEntries, int retainedNegativeEntries) {
        this.mapName = name;
        this.timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
        this.maxNegativeEntries = Math.max(1, maxNegativeEntries);
        this.retainedNegativeEntries = Math.min(Math.max(0, retainedNegativeEntries), this.maxNegativeEntries);
        allMaps.add(this);
    }

    /**
     * Non-blocking read that never registers a listener. Pending and failed keys return null and
     * count as misses, and so does a key resolved to a null value.
     */
    public V getNow(K key) {
        Entry<V> entry = map.get(key);
        if (entry != null) {
            V value = entry.getValue();
            if (value != null) {
                hits.increment();
                return value;
            }
        }
        misses.increment();
        return null;
    }

    /**
     * The compute lambda runs under the map's per-key lock, so listen is serialized against put
     * and putError on the same key. listen either returns an immediate Delivery or queues the
     * callback, and dispatch runs after compute so no callback executes while the lock is held. An
     * immediate value counts as a hit; a queued request or a cached error counts as a miss.
     */
    public void get(K key, Future<V> callback) {
        AtomicReference<Delivery<V>> deliveryRef = new AtomicReference<>();
        long now = System.currentTimeMillis();
        map.compute(key, (k, entry) -> {
            if (entry == null) {
                entry = new Entry<>();
            }
            deliveryRef.set(entry.listen(now, callback));
            return entry;
        });

        Delivery<V> delivery = deliveryRef.get();
        if (delivery != null && delivery.error == null) {
            hits.increment();
        } else {
            misses.increment();
        }
        dispatch(delivery);
    }

    /**
     * Bridges the callback API to an ARFuture that completes the same way.
     */
    public ARFuture<V> getFuture(K key) {
        ARFuture<V> future = ARFuture.make();
        get(key, Future.of(future));
        return future;
    }

    /**
     * Any exception thrown by the result function completes the returned future with that error.
     */
    public <E> ARFuture<E> getAllAsFuture(K[] keys, AFunction<List<V>, E> result) {
        ARFuture<E> res = ARFuture.make();
        getAll(keys,new Future<>(){
            public void onResolved(List<V> value){
                try {
                    res.done(result.apply(value));
                }catch (Exception e){
                    res.error(e);
                }
            }
            public void onError(int time, Exception error){
                res.error(error);
            }
        });
        return res;
    }
    public <E> ARFuture<E> getTryAllAsFuture(K[] keys, AFunction<Tuple2<List<V>,List<Exception>>, E> result) {
        ARFuture<E> res = ARFuture.make();
        getTryAll(keys,new Future<>(){
            public void onResolved(Tuple2<List<V>,List<Exception>> value){
                try {
                    res.done(result.apply(value));
                }catch (Exception e){
                    res.error(e);
                }
            }
            public void onError(int time, Exception error){
                res.error(error);
            }
        });
        return res;
    }

    /**
     * Fail-fast gather with values in key order. For keys [a,b,c] where b fails, result.onError
     * fires once with b's error and later resolutions of a and c are ignored. If every key is
     * already resolved, result fires synchronously before getAll returns.
     */
    public void getAll(K[] keys, Future<List<V>> result) {
        if (keys == null || keys.length == 0) {
            // A null or empty key array resolves immediately with an immutable empty list.
            result.onResolved(List.of());
            return;
        }
        int size = keys.length;
        V[] values = (V[]) new Object[size];
        AtomicReference<Exception> firstError = new AtomicReference<>();
        AtomicInteger remaining = new AtomicInteger(size);
        for (int i = 0; i < size; i++) {
            // The captured index puts each value at its key's position whatever the completion
            // order.
            int index = i;
            get(keys[i], new Future<>() {
                @Override
                public void onResolved(V value) {
                    if (firstError.get() != null) {
                        return;
                    }
                    values[index] = value;
                    if (remaining.decrementAndGet() == 0 && firstError.get() == null) {
                        result.onResolved(Arrays.asList(values));
                    }
                }

                @Override
                public void onError(int time, Exception error) {
                    // Only the first error wins the compareAndSet, so result.onError is called at
                    // most once.
                    if (firstError.compareAndSet(null, error)) {
                        remaining.set(0);
                        result.onError(time, error);
                    }
                }
            });
        }
    }
    /**
     * Never reports an error. It returns parallel lists of values and exceptions, with null in the
     * other list at each index. For keys [a,b] where b times out, the result is ([va, null],
     * [null, TimeoutException]). The final onResolved runs on whichever thread delivers the last
     * answer, which may be the error executor.
     */
    public void getTryAll(K[] keys, Future<Tuple2<List<V>,List<Exception>>> result) {
        if (keys == null || keys.length == 0) {
            V[] emptyValues = (V[]) new Object[0];
            Exception[] emptyErrors = new Exception[0];
            result.onResolved(Tuple2.of(List.of(emptyValues),List.of(emptyErrors)));
            return;
        }
        int size = keys.length;
        V[] values = (V[]) new Object[size];
        Exception[] errors = new Exception[size];
        AtomicInteger remaining = new AtomicInteger(size);
        for (int i = 0; i < size; i++) {
            int index = i;
            get(keys[i], new Future<>() {
                @Override
                public void onResolved(V value) {
                    values[index] = value;
                    if (remaining.decrementAndGet() == 0) {
                        result.onResolved(Tuple2.of(Arrays.asList(values),Arrays.asList(errors)));
                    }
                }

                @Override
                public void onError(int time, Exception error) {
                    errors[index] = error;
                    if (remaining.decrementAndGet() == 0) {
                        result.onResolved(Tuple2.of(Arrays.asList(values),Arrays.asList(errors)));
                    }
                }
            });
        }
    }

    /**
     * Creates the entry if absent and overwrites any previous value or error. It clears the
     * timeout clock and the negative marker, then hands the value to every queued listener.
     */
    public void put(K key, V value) {
        AtomicReference<Delivery<V>> deliveryRef = new AtomicReference<>();
        map.compute(key, (k, entry) -> {
            if (entry == null) {
                entry = new Entry<>();
            }
            deliveryRef.set(entry.resolve(value));
            return entry;
        });
        dispatch(deliveryRef.get());
    }

    /**
     * A later get on this key starts a fresh pending entry.
     */
    public void remove(K key) {
        map.remove(key);
    }

    /**
     * computeIfPresent means an error for a key that was never requested or put is dropped. The
     * seconds timestamp is passed to listeners; the millisecond one orders entries for trimming.
     */
    public void putError(K key, Exception error) {
        AtomicReference<Delivery<V>> deliveryRef = new AtomicReference<>();
        int time = RU.timeSeconds();
        long now = System.currentTimeMillis();
        map.computeIfPresent(key, (k, entry) -> {
            deliveryRef.set(entry.fail(time, now, error));
            return entry;
        });
        dispatch(deliveryRef.get());
    }

    public int size() {
        return map.size();
    }

    /**
     * Skips pending and failed entries. A key resolved to null still yields a null element.
     */
    public Flow<V> values() {
        return Flow.flow(map.values()).filterNotNull().filter(v -> v.isResolved()).map(v -> v.getValue());
    }

    /**
     * Called every second by the static timer. Trimming uses the previous scan's count before this
     * scan recounts. With timeoutMs 5000, requestedAt 1000 and now 6000, the difference 5000 is
     * not below 5000, so the request times out.
     */
    void checkTimeouts() {
        if (previousNegativeCount > maxNegativeEntries) {
            trimNegativeEntries();
        }

        long now = System.currentTimeMillis();
        int time = RU.timeSeconds();
        int negativeCount = 0;
        for (java.util.Map.Entry<K, Entry<V>> mapEntry : map.entrySet()) {
            Entry<V> entry = mapEntry.getValue();
            Delivery<V> delivery = entry.timeoutIfExpired(time, now, timeoutMs, mapName, mapEntry.getKey());
            if (delivery != null) {
                timeouts.increment();
                dispatch(delivery);
            }
            // Counts entries that are currently failed, including ones this scan just timed out.
            if (entry.getNegativeSince() > 0) {
                negativeCount++;
            }
        }
        previousNegativeCount = negativeCount;
    }

    // Drops the oldest failed entries, keeping retainedNegativeEntries of the newest
    private void trimNegativeEntries() {
        List<NegativeCandidate<K, V>> candidates = new ArrayList<>();
        for (java.util.Map.Entry<K, Entry<V>> mapEntry : map.entrySet()) {
            long negativeSince = mapEntry.getValue().getNegativeSince();
            if (negativeSince > 0) {
                candidates.add(new NegativeCandidate<>(mapEntry.getKey(), mapEntry.getValue(), negativeSince));
            }
        }
        // Recounts from live state, because entries resolved since the last scan no longer count
        // toward the limit.
        if (candidates.size() <= maxNegativeEntries){
            return;
        }
        candidates.sort(Comparator.comparingLong(NegativeCandidate::negativeSince));
        // For example, 100010 candidates with 50000 retained removes the 50010 oldest.
        int removeCount = candidates.size() - retainedNegativeEntries;
        for (int i = 0; i < removeCount; i++) {
            NegativeCandidate<K, V> candidate = candidates.get(i);
            map.computeIfPresent(candidate.key(), (key, current) -> {
                // The entry may have been removed and recreated since the snapshot. A different
                // object means a newer entry, so it is kept.
                if (current != candidate.entry()) {
                    return current;
                }
                // Removed only if it is still failed with the same timestamp. A later put or a
                // later failure keeps it.
                if (current.isNegativeSince(candidate.negativeSince())) {
                    return null;
                }
                return current;
            });
        }
    }

    /**
     * Resolved listeners run synchronously on the calling thread. Exceptions from any listener are
     * logged and never reach the caller.
     */
    private void dispatch(Delivery<V> delivery) {
        if (delivery == null) {
            return;
        }
        if (delivery.error == null) {
            Future<V> listener;
            while ((listener = delivery.listeners.poll()) != null) {
                notifyResolved(listener, delivery.value);
            }
            return;
        }

        // Error listeners run asynchronously; fall back to the calling thread if scheduling fails
        Future<V> listener;
        while ((listener = delivery.listeners.poll()) != null) {
            Future<V> listenerToNotify = listener;
            try {
                ERROR_LISTENER_EXECUTOR.execute(() -> notifyError(listenerToNotify, delivery.errorTime, delivery.error));
            } catch (Throwable e) {
                Log.error("Failed to schedule BPushMap listener", e, "mapName", mapName);
                notifyError(listenerToNotify, delivery.errorTime, delivery.error);
            }
        }
    }

    private void notifyResolved(Future<V> listener, V value) {
        try {
            listener.onResolved(value);
        } catch (Throwable e) {
            Log.error("BPushMap resolved listener failed", e, "mapName", mapName);
        }
    }

    private void notifyError(Future<V> listener, int time, Exception callbackError) {
        try {
            listener.onError(time, callbackError);
        } catch (Throwable e) {
            Log.error("BPushMap error listener failed", e, "mapName", mapName);
        }
    }

    /**
     * Uses a virtual-thread-per-task executor when the runtime's Executors offers one. Otherwise
     * it falls back to a cached pool of daemon threads that do not keep the JVM alive.
     */
    private static Executor createErrorListenerExecutor() {
        try {
            return (Executor) Executors.class.getMethod("newVirtualThreadPerTaskExecutor").invoke(null);
        } catch (Throwable ignored) {
            return Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "bpushmap-error-listener");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /**
     * Holds one of three states: pending (no value and no error), resolved, or failed. Every
     * change happens in a synchronized method, while volatile fields let getNow, values and the
     * timeout scan read without the lock.
     */
    private static final class Entry<V> {
        private volatile V value;
        private volatile boolean resolved;
        private volatile Exception error;
        private volatile int errorTime;
        private volatile long requestedAt;
        private volatile long negativeSince;
        /**
         * Replaced rather than cleared on each change, so the returned Delivery owns the old queue
         * and new listeners go to a fresh one. It is only touched inside synchronized methods.
         */
        private ConcurrentLinkedQueue<Future<V>> listeners = new ConcurrentLinkedQueue<>();

        V getValue() {
            return resolved ? value : null;
        }

        boolean isResolved() {
            return resolved;
        }

        long getNegativeSince() {
            return negativeSince;
        }

        synchronized Delivery<V> listen(long now, Future<V> listener) {
            // Already answered: the single caller gets a one-listener Delivery and is not queued.
            if (resolved) {
                return Delivery.resolved(listener, value);
            }
            if (error != null) {
                return Delivery.failed(listener, errorTime, error);
            }
            // Only the first waiter starts the clock, so a second get three seconds later does not
            // extend the deadline.
            if (requestedAt == 0) {
                requestedAt = now;
            }
            listeners.add(listener);
            return null;
        }

        synchronized Delivery<V> resolve(V value) {
            this.value = value;
            this.resolved = true;
            this.error = null;
            this.errorTime = 0;
            // Zeroing requestedAt and negativeSince excludes the entry from timeout checks and
            // from trimming.
            this.requestedAt = 0;
            this.negativeSince = 0;
            return Delivery.resolved(detachListeners(), value);
        }

        synchronized Delivery<V> fail(int time, long now, Exception error) {
            this.value = null;
            this.resolved = false;
            this.error = error;
            this.errorTime = time;
            this.requestedAt = 0;
            // currentTimeMillis is positive, so a nonzero negativeSince reliably marks a failed
            // entry.
            this.negativeSince = now;
            return Delivery.failed(detachListeners(), time, error);
        }

        synchronized Delivery<V> timeoutIfExpired(int time, long now, long timeoutMs, String mapName, Object key) {
            // A failed entry has a non-null error, so it never times out twice. Later get calls
            // receive the stored timeout error until a put arrives.
            if (resolved || error != null || requestedAt == 0 || now - requestedAt < timeoutMs) {
                return null;
            }
            return fail(time, now, new TimeoutException("BPushMap timeout: " + mapName + ", key=" + key));
        }

        synchronized boolean isNegativeSince(long expectedNegativeSince) {
            return !resolved && error != null && negativeSince == expectedNegativeSince;
        }

        /**
         * Callers hold the entry's monitor, so no listener can be added between the swap and the
         * return.
         */
        private ConcurrentLinkedQueue<Future<V>> detachListeners() {
            ConcurrentLinkedQueue<Future<V>> result = listeners;
            listeners = new ConcurrentLinkedQueue<>();
            return result;
        }
    }

    /**
     * A snapshot of one failed entry taken during the trim scan, sortable by failure time.
     */
    private static final class NegativeCandidate<K, V> {
        private final K key;
        private final Entry<V> entry;
        private final long negativeSince;

        private NegativeCandidate(K key, Entry<V> entry, long negativeSince) {
            this.key = key;
            this.entry = entry;
            this.negativeSince = negativeSince;
        }

        private K key() {
            return key;
        }

        private Entry<V> entry() {
            return entry;
        }

        private long negativeSince() {
            return negativeSince;
        }
    }

    /**
     * An immutable outcome plus the listeners to notify. A null error means success.
     */
    private static final class Delivery<V> {
        private final ConcurrentLinkedQueue<Future<V>> listeners;
        private final V value;
        private final int errorTime;
        private final Exception error;

        private Delivery(ConcurrentLinkedQueue<Future<V>> listeners, V value, int errorTime, Exception error) {
            this.listeners = listeners;
            this.value = value;
            this.errorTime = errorTime;
            this.error = error;
        }

        private static <V> Delivery<V> resolved(ConcurrentLinkedQueue<Future<V>> listeners, V value) {
            return new Delivery<>(listeners, value, 0, null);
        }

        private static <V> Delivery<V> failed(ConcurrentLinkedQueue<Future<V>> listeners, int time, Exception error) {
            return new Delivery<>(listeners, null, time, error);
        }

        private static <V> Delivery<V> resolved(Future<V> listener, V value) {
            ConcurrentLinkedQueue<Future<V>> queue = new ConcurrentLinkedQueue<>();
            queue.add(listener);
            return resolved(queue, value);
        }

        private static <V> Delivery<V> failed(Future<V> listener, int time, Exception error) {
            ConcurrentLinkedQueue<Future<V>> queue = new ConcurrentLinkedQueue<>();
            queue.add(listener);
            return failed(queue, time, error);
        }
    }
}
