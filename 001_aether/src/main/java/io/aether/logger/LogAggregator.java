/*
 * Acts as a filter predicate that swallows every incoming node and collapses repeats into one
 * summary node per time window. Nodes are grouped by a hash of the matchKeys values; a node with
 * equal match and diff values inside the window only bumps the entry's counter. When a different
 * node lands on the same hash, or the window has run out, the old entry is flushed through
 * Log.fire as its first sample plus a LOG_COUNT field holding the total. A daemon thread also
 * flushes entries whose window has expired, and summary nodes pass the predicate because they
 * carry LOG_COUNT.
 */
package io.aether.logger;

import io.aether.utils.interfaces.APredicate;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LogAggregator implements APredicate<LNode> {

    private final List<String> matchKeys;
    private final List<String> diffKeys;
    private final long windowMs;
    /**
     * Active aggregation entries keyed by the match-key hash; at most one entry per hash at a
     * time.
     */
    private final ConcurrentHashMap<Integer, AggregateEntry> cache = new ConcurrentHashMap<>();
    /**
     * One single-thread scheduler per aggregator; its daemon thread does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LogAggregatorFlush");
        t.setDaemon(true);
        return t;
    });

    /**
     * windowMs must be positive, since scheduleAtFixedRate rejects a zero or negative period;
     * List.copyOf rejects null keys.
     */
    public LogAggregator(List<String> matchKeys, List<String> diffKeys, long windowMs) {
        this.matchKeys = List.copyOf(matchKeys);
        this.diffKeys = List.copyOf(diffKeys);
        this.windowMs = windowMs;

        // Schedule periodic cleanup so rare patterns also get flushed
        scheduler.scheduleAtFixedRate(this::flushExpired, windowMs, windowMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Example with a 1000 ms window: equal nodes at 0, 200 and 400 ms make one entry, count goes
     * 0, 1, 2, and the flush after 1000 ms fires the first node with logCount 3; every original
     * node returns false here.
     */
    @Override
    public boolean test2(LNode node) {
        // Avoid re-aggregating our own summary logs
        if (node.contains(Log.LOG_COUNT)) return true;

        int hash = calculateHash(node);
        long now = System.currentTimeMillis();

        AggregateEntry[] ended = new AggregateEntry[1];
        // Runs atomically per hash, so concurrent nodes on one pattern do not lose increments or
        // create two entries.
        cache.compute(hash, (k, entry) -> {
            if (entry != null) {
                // Hash collision or window expiry ends the current aggregation
                if (!sameValues(matchKeys, entry.sample, node) || !isSame(entry.sample, node) || (now - entry.startTime) >= windowMs) {
                    ended[0] = entry; // Flush the old/expired, merged entry
                } else {
                    entry.count.incrementAndGet();
                    return entry; // Swallowed: part of an active aggregation window
                }
            }

            // Start a new aggregation cycle
            return new AggregateEntry(node, now);
        });
        // Flushed outside compute, because Log.fire may run the filters again and reach this
        // aggregator's map.
        if (ended[0] != null) flush(ended[0]);
        return false; // Swallowed: waiting for flush
    }

    /**
     * Combines the match values the way List.hashCode does, null counting as 0; different values
     * can share a hash, which test2 resolves with sameValues.
     */
    public int calculateHash(LNode node) {
        int res = 1;
        for (String key : matchKeys) {
            Object val = node.get(key);
            res = 31 * res + (val == null ? 0 : val.hashCode());
        }
        return res;
    }

    private static boolean sameValues(List<String> keys, LNode n1, LNode n2) {
        for (String key : keys) {
            if (!Objects.equals(n1.get(key), n2.get(key))) return false;
        }
        return true;
    }

    public boolean isSame(LNode n1, LNode n2) {
        return sameValues(diffKeys, n1, n2);
    }

    /**
     * The flushed flag lets each entry fire once even if test2 and flushExpired end it at the same
     * time; count holds repeats after the first node, hence c+1.
     */
    protected void flush(AggregateEntry entry) {
        if (entry.flushed.compareAndSet(false, true)) {
            int c = entry.count.get();
            // Add the total number of occurrences to the sample, 1 for a pattern seen only once, so
            // that test2 lets it through
            LNode flushNode = entry.sample.add(Log.LOG_COUNT, c+1);
            Log.fire(flushNode);
        }
    }

    /**
     * computeIfPresent removes an expired entry atomically, so a node arriving meanwhile starts a
     * fresh entry instead of joining the removed one.
     */
    public void flushExpired() {
        long now = System.currentTimeMillis();
        for (Integer key : cache.keySet()) {
            AggregateEntry[] expired = new AggregateEntry[1];
            cache.computeIfPresent(key, (k, v) -> {
                if (now - v.startTime >= windowMs) {
                    expired[0] = v;
                    return null;
                }
                return v;
            });
            if (expired[0] != null) flush(expired[0]);
        }
    }

    /**
     * The first node of a window is kept as the sample that the summary is built from.
     */
    protected static class AggregateEntry {
        private final LNode sample;
        private final long startTime;
        private final AtomicInteger count = new AtomicInteger(0);
        private final AtomicBoolean flushed = new AtomicBoolean(false);

        public AggregateEntry(LNode sample, long startTime) {
            this.sample = sample;
            this.startTime = startTime;
        }
    }
}
