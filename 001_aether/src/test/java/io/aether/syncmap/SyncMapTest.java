/*
 * Tests SyncMap replication between two in-memory maps owned by ids 1 and 2. link feeds each map's
 * onSendToPeer straight into the other's receiveFromPeer, and the linkUp switch drops all traffic
 * while false. Tests wait by polling until both live views match, and use
 * requestFullReconciliation to recover lost updates. The conflict test expects a higher seqNo to
 * win first and the higher owner to win on equal seqNo.
 */
package io.aether.syncmap;

import io.aether.net.fastMeta.FastMeta;
import io.aether.utils.futures.ARFuture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class SyncMapTest {
    /** A SyncMap kept in memory. */
    static final class MemMap extends SyncMap<String, String> {
        /**
         * Holds deleted containers as well; live() filters them out.
         */
        final Map<String, SyncContainer<String>> db = new ConcurrentHashMap<>();
        final int sid;

        MemMap(int sid) {
            super(sid, FastMeta.META_STRING, FastMeta.META_STRING);
            this.sid = sid;
        }

        @Override
        protected ARFuture<SyncContainer<String>> dbGet(String key) {
            return ARFuture.of(db.get(key));
        }

        @Override
        protected void dbPut(String key, SyncContainer<String> value) {
            db.put(key, value);
        }

        @Override
        protected void forEachStorageEntry(int ownerSid, long afterSeqNo, BiConsumer<String, SyncContainer<String>> consumer) {
            // Entries are kept when they match the owner (ALL_OWNERS matches every entry) and
            // their seqNo is strictly above afterSeqNo, so a caller gets only entries newer than
            // that seqNo.
            db.forEach((k, v) -> {
                if ((ownerSid == ALL_OWNERS || v.getOwnerSid() == ownerSid) && v.getSeqNo() > afterSeqNo) {
                    consumer.accept(k, v);
                }
            });
        }

        Map<String, String> live() {
            Map<String, String> r = new TreeMap<>();
            db.forEach((k, v) -> {
                if (!v.isDeleted()) r.put(k, v.getData());
            });
            return r;
        }
    }

    final MemMap a = new MemMap(1);
    final MemMap b = new MemMap(2);
    volatile boolean linkUp = true;

    /** Joins both maps; while linkUp is false every packet between them is lost. */
    void link() {
        a.onSendToPeer = (sid, data) -> {
            if (linkUp) b.receiveFromPeer(a.sid, data);
        };
        b.onSendToPeer = (sid, data) -> {
            if (linkUp) a.receiveFromPeer(b.sid, data);
        };
        a.addPeer(b.sid);
        b.addPeer(a.sid);
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 10 seconds.
     */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    void awaitBoth(Map<String, String> expected) throws InterruptedException {
        await(() -> a.live().equals(expected) && b.live().equals(expected));
    }

    @AfterEach
    void close() {
        a.close();
        b.close();
    }

    @Test
    void putsAndDeletesConvergeIncludingFullReconciliation() throws Exception {
        link();
        a.put("x", "1");
        b.put("y", "2");
        awaitBoth(Map.of("x", "1", "y", "2"));
        b.delete("x");
        awaitBoth(Map.of("y", "2"));
        // After b's delete, a reads the key as null.
        assertNull(a.get("x").getNow());
        // A put lost on the link reaches the other side through a full reconciliation.
        linkUp = false;
        b.put("z", "3");
        // Waiting for b's own view makes sure the put has finished before the link comes back, so
        // the update is really lost.
        await(() -> b.live().containsKey("z"));
        linkUp = true;
        a.requestFullReconciliation();
        awaitBoth(Map.of("y", "2", "z", "3"));
    }

    @Test
    void conflictingPutsResolvedBySeqNoThenOwner() throws Exception {
        // The link is down before link() runs, so every put stays local and the conflicts build up
        // on both sides.
        linkUp = false;
        link();
        a.put("k", "A");      // seq 1, owner 1
        b.put("k", "B");      // seq 1, owner 2: same seqNo, the higher owner wins
        a.put("other", "A");  // seq 2
        a.put("m", "A");      // seq 3, owner 1: the higher seqNo wins over the higher owner
        b.put("m", "B");      // seq 2, owner 2
        // a holds k, other and m; b holds only k and m.
        await(() -> a.live().size() == 3 && b.live().size() == 2);
        linkUp = true;
        // Both sides reconcile, so each one pulls the other's entries.
        a.requestFullReconciliation();
        b.requestFullReconciliation();
        awaitBoth(Map.of("k", "B", "m", "A", "other", "A"));
    }

    @Test
    void storagePutTwiceOnACachedKey() {
        a.storagePut("k", new SyncContainer<>("1", 1, 1, false));
        // The second container replaces the first both in storage and in what get returns for a
        // key already cached.
        a.storagePut("k", new SyncContainer<>("2", 1, 2, false));
        assertEquals("2", a.db.get("k").getData());
        assertEquals("2", a.get("k").getNow());
    }
}
