/*
 * Implements a replicated key-value map in which each value travels inside a versioned container
 * holding an owner server id, a sequence number and a deleted flag, and competing versions are
 * settled by a fixed total order. Local puts and deletes take a new sequence number, are merged
 * into a soft-reference cache under the key's compute lock, and are persisted on a tracked
 * background task. Only after persistence succeeds do they advance the state vector and get
 * broadcast to peers. Bytes from a peer are decoded against that peer's remote context and
 * dispatched to putRemote, syncRequest or requestEntry with the sender's id. A shared one-second
 * timer makes every registered map ask its peers for entries newer than its state vector, with a
 * full request every 60th round. close waits for tracked tasks through a phaser before releasing
 * persistence and clearing peers.
 */
package io.aether.syncmap;

import io.aether.api.syncmapapi.SyncMapInternalApi;
import io.aether.api.syncmapapi.SyncMapInternalApiRemote;
import io.aether.api.syncmapapi.SyncPut;
import io.aether.api.syncmapapi.SyncRequest;
import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.AutoFlushContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.RU;
import io.aether.utils.WeakCollection;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.ARunnable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

public abstract class SyncMap<K, V> {

    /**
     * The phaser starts with one party held by the map itself; each tracked task registers another
     * party. close drops the map's party and waits for the phase to advance, which happens only
     * after every registered task has arrived.
     */
    private final Phaser asyncTasks = new Phaser(1);
    /**
     * Passed as the owner to forEachStorageEntry when a full sync must cover the entries of every
     * owner.
     */
    protected static final int ALL_OWNERS = Integer.MIN_VALUE;
    /**
     * The static timer iterates this registry; each map adds itself in the constructor.
     */
    private static final WeakCollection<SyncMap<?, ?>> allSyncMaps = new WeakCollection<>();
    /**
     * Per-owner highest sequence number known to storage, raised with max by restoreKnownSeqNo and
     * by every successful persistence.
     */
    protected final Map<Integer, Long> dbMaxSeqNoCache = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final int mySid;
    private final FastMetaType<K> keyMeta;
    private final FastMetaType<V> valueMeta;
    /**
     * One remote stub per peer server id, built by createRemote; the stub's flushed bytes go out
     * through sendToPeer.
     */
    private final Map<Integer, SyncMapInternalApiRemote> peers = new ConcurrentHashMap<>();
    /**
     * Highest persisted sequence number per owner. It advances only after storage accepted a
     * version or through restoreKnownSeqNo, and a snapshot of it forms each delta sync request.
     */
    private final Map<Integer, Long> stateVector = new ConcurrentHashMap<>();
    /**
     * Last sequence number issued to a local write of this server; it is incremented before each
     * mutation and raised by restoreKnownSeqNo so new writes sort after restored ones.
     */
    private final AtomicLong localSeqNoCounter = new AtomicLong(0);
    /**
     * Counts timer ticks that reached a map with peers; every 60th tick asks for full
     * reconciliation.
     */
    private final AtomicLong reconciliationRound = new AtomicLong();
    /**
     * In-memory cache of recently accessed containers to reduce disk I/O.
     * Uses SoftReference so the cache can be cleared by the GC under memory pressure.
     */
    private final ConcurrentHashMap<K, SoftReference<ARFuture<SyncContainer<V>>>> cache = new ConcurrentHashMap<>();
    /**
     * Callback invoked when data needs to be sent to a peer.
     */
    public ABiConsumer<Integer, byte[]> onSendToPeer;

    /**
     * @param mySid      the server id of the current node.
     * @param keyMeta    FastMetaType for serializing/deserializing keys
     * @param valueMeta  FastMetaType for serializing/deserializing values
     */
    public SyncMap(int mySid, FastMetaType<K> keyMeta, FastMetaType<V> valueMeta) {
        // Both serializers are required because every key and container crossing storage or the
        // network is encoded through them.
        if (keyMeta == null) {
            throw new NullPointerException("keyMeta cannot be null");
        }
        if (valueMeta == null) {
            throw new NullPointerException("valueMeta cannot be null");
        }
        this.mySid = mySid;
        this.keyMeta = keyMeta;
        this.valueMeta = valueMeta;
        // The map joins the timer's registry at construction; until a peer is added,
        // broadcastSyncRequest returns early.
        allSyncMaps.add(this);
    }

    public final void close() {
        // The compare-and-set makes close run once; a second call returns at once without waiting
        // for background work.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // closed is already true, so executeTrackedAsync refuses new work; awaitAdvance blocks
        // until every task registered before this point has deregistered.
        int phase = asyncTasks.arriveAndDeregister();
        asyncTasks.awaitAdvance(phase);
        try {
            closePersistence();
        } finally {
            // Peers are cleared in finally so even a failing closePersistence leaves no peer
            // reachable.
            peers.clear();
        }
    }

    private long getKnownSeqNo(int ownerSid) {
        Long known = stateVector.get(ownerSid);
        if (known != null) {
            return known;
        }
        known = dbMaxSeqNoCache.get(ownerSid);
        if (known != null) {
            return known;
        }
        long dbSeq = dbGetMaxSeqNo(ownerSid);
        dbMaxSeqNoCache.put(ownerSid, dbSeq);
        return dbSeq;
    }

    /**
     * Restores durable sequence knowledge after opening a persistent store.
     */
    protected final void restoreKnownSeqNo(int ownerSid, long seqNo) {
        // Merging with max keeps repeated or out-of-order restores monotonic: restoring 5 then 3
        // for one owner leaves 5.
        if (seqNo < 0) {
            throw new IllegalArgumentException("seqNo cannot be negative: " + seqNo);
        }
        dbMaxSeqNoCache.merge(ownerSid, seqNo, Math::max);
        stateVector.merge(ownerSid, seqNo, Math::max);
        // For this server's own id the local counter is raised as well, so after restoring seqNo 5
        // the next local put gets 6.
        if (ownerSid == mySid) {
            localSeqNoCounter.accumulateAndGet(seqNo, Math::max);
        }
    }

    /**
     * Merge two values for the same (key, ownerSid).
     * @param oldV current value (may be null).
     * @param newV incoming value.
     * @return the merged result.
     */
    protected V merge(V oldV, V newV) {
        return newV;
    }

    /**
     * Deterministically chooses one complete versioned container.
     *
     * <p>The order is: sequence number, owner server ID, then unsigned lexicographic order
     * of the value serialized with {@link #valueMeta}. The third predicate makes the
     * operation commutative and idempotent even when two distributed writers observe the
     * same owner and sequence number concurrently.</p>
     */
    protected SyncContainer<V> mergeContainers(SyncContainer<V> oldV, SyncContainer<V> newV) {
        // A null side simply loses, so the first version seen for a key is always accepted.
        if (oldV == null) {
            return newV;
        }
        if (newV == null) {
            return oldV;
        }
        // Example: an old version with seqNo 4 from sid 2 against a new one with seqNo 4 from sid
        // 3 ties on seqNo, then the higher sid makes the new one win.
        int comparison = Long.compare(newV.getSeqNo(), oldV.getSeqNo());
        if (comparison != 0) {
            return comparison > 0 ? newV : oldV;
        }
        comparison = Integer.compare(newV.getOwnerSid(), oldV.getOwnerSid());
        if (comparison != 0) {
            return comparison > 0 ? newV : oldV;
        }
        // Full serialization happens only on an exact tie of seqNo and owner.
        DataInOut oldBytes = new DataInOut();
        DataInOut newBytes = new DataInOut();
        SyncContainer.serialize(oldV, valueMeta, oldBytes);
        SyncContainer.serialize(newV, valueMeta, newBytes);
        // Unsigned comparison ranks byte 0x80 above 0x7F. Identical bytes yield 0 and return oldV,
        // so callers comparing the result to the existing container by identity see no change.
        comparison = Arrays.compareUnsigned(newBytes.toArray(), oldBytes.toArray());
        return comparison > 0 ? newV : oldV;
    }

    /**
     * Read a container from the storage backend.
     */
    protected abstract ARFuture<SyncContainer<V>> dbGet(K key);

    private ARFuture<SyncContainer<V>> dbGet0(K key)  {
        // Adds trace logging of whether storage found the key and, if so, its version and deleted
        // flag.
        Log.trace("dbGet", new LNode[0]);
        return dbGet(key).to((r)-> {
            if(r == null) {
                Log.trace("dbGet done", "found", false);
            } else {
                Log.trace("dbGet done", "found", true, "ownerSid",r.getOwnerSid(), "seqNo", r.getSeqNo(), "deleted", r.isDeleted());
            }
        });
    }

    /**
     * Write a container to the storage backend.
     */
    protected abstract void dbPut(K key, SyncContainer<V> value);

    /**
     * Persists a container only when the implementation accepted it for crash durability.
     *
     * <p>Overrides must apply the monotonic storage rule atomically. The default has no
     * external durability store and therefore returns true.</p>
     */
    protected boolean dbPutApplied(K key, SyncContainer<V> value) {
        // A false return from an override makes storagePut and persistAcceptedVersion drop this
        // version from the cache and, for the latter, skip state-vector advancement and broadcast.
        dbPut(key, value);
        return true;
    }

    /**
     * Read the maximum seqNo known by the storage for a given ownerSid.
     * Used to populate dbMaxSeqNoCache.
     */
    protected long dbGetMaxSeqNo(int ownerSid) {
        // Returning 0 means storage reports no known version for the owner.
        return 0;
    }

    public final ARFuture<SyncContainer<V>> storageGet(K key) {
        // Fast path: a cached future, even one still loading, is shared by all callers.
        SoftReference<ARFuture<SyncContainer<V>>> ref = cache.get(key);
        if (ref != null) {
            ARFuture<SyncContainer<V>> cached = ref.get();
            if (cached != null) {
                return cached;
            }
        }
        // The atomics carry results out of the compute lambda, which cannot assign local
        // variables.
        AtomicReference<ARFuture<SyncContainer<V>>> result = new AtomicReference<>();
        AtomicBoolean loadFromDatabase = new AtomicBoolean();
        // Inside compute the slot is either reused or filled with a fresh pending future, so
        // concurrent callers for one key share a single storage load. Only the caller that
        // installed the future loads it.
        cache.compute(key, (ignored, current) -> {
            ARFuture<SyncContainer<V>> future = current != null ? current.get() : null;
            if (future != null) {
                result.set(future);
                return current;
            }
            future = ARFuture.make();
            result.set(future);
            loadFromDatabase.set(true);
            return new SoftReference<>(future);
        });
        ARFuture<SyncContainer<V>> resultFuture = result.get();
        if (!loadFromDatabase.get()) {
            return resultFuture;
        }
        try {
            ARFuture<SyncContainer<V>> databaseFuture = dbGet0(key);
            databaseFuture.addListener(completed -> {
                if (completed.isError()) {
                    // On load failure the entry is removed only if it still holds this pending
                    // future, so a version put meanwhile by a merge or storagePut survives.
                    // Waiters then receive the error.
                    cache.computeIfPresent(key, (existingKey, current) ->
                            current != null && current.get() == resultFuture ? null : current);
                    resultFuture.tryError(completed.getError());
                    return;
                }
                SyncContainer<V> value = completed.getNow();
                // A found container replaces the pending future with a completed one. A null
                // result leaves the pending future in place; it then completes with null, so later
                // reads of an absent key are answered from the cache.
                if (value != null) {
                    cache.computeIfPresent(key, (existingKey, current) ->
                            current != null && current.get() == resultFuture
                                    ? new SoftReference<>(ARFuture.of(value))
                                    : current);
                }
                // tryDone is used because storagePut may already have completed this future with a
                // newer container.
                resultFuture.tryDone(value);
            });
        } catch (Throwable error) {
            // A synchronous exception from dbGet0 is handled like an asynchronous load error.
            cache.computeIfPresent(key, (existingKey, current) ->
                    current != null && current.get() == resultFuture ? null : current);
            resultFuture.tryError(error);
        }
        return resultFuture;
    }

    /**
     * Put a container into the cache and persist it.
     */
    public final void storagePut(K key, SyncContainer<V> container) {
        AtomicReference<ARFuture<SyncContainer<V>>> pending = new AtomicReference<>();
        // Unlike putRemote and applyLocalMutation, this replaces the cache entry without merging.
        // Any previously cached future is offered the new container, so a load still in flight
        // resolves to it.
        cache.compute(key, (ignored, current) -> {
            ARFuture<SyncContainer<V>> future = current != null ? current.get() : null;
            if (future != null) {
                pending.set(future);
            }
            return new SoftReference<>(ARFuture.of(container));
        });
        ARFuture<SyncContainer<V>> waiting = pending.get();
        if (waiting != null) {
            waiting.tryDone(container);
        }
        try {
            // Persistence runs on the caller's thread here, unlike persistAsync.
            if (!dbPutApplied(key, container)) {
                // A rejected or failed write removes the cache entry only if it still holds
                // exactly this container.
                invalidateFailedVersion(key, container);
            }
        } catch (Throwable error) {
            invalidateFailedVersion(key, container);
            Log.error("SyncMap.storagePut failed, cache invalidated", error,
                    "ownerSid", container.getOwnerSid(), "seqNo", container.getSeqNo(),
                    "deleted", container.isDeleted());
        }
    }

    /**
     * Returns the current local entries matching the owner and sequence-number predicate.
     *
     * <p>Implementations must expose all durable entries and must include locally owned
     * updates that were not yet flushed to disk.</p>
     */
    protected abstract void forEachStorageEntry(int ownerSid, long afterSeqNo,
                                                BiConsumer<K, SyncContainer<V>> consumer);

    /**
     * Retrieve the current value for a key.
     *
     * @return a future containing the value or null if not found.
     */
    public ARFuture<V> get(K key) {
        // A deleted tombstone reads as null, the same as a missing key.
        return storageGet(key).map(c -> c == null || c.isDeleted() ? null : c.getData());
    }

    private long getSeqNo(SyncContainer<V> c) {
        // A missing container counts as sequence number 0, so any stored version of a listed owner
        // is newer than a peer reporting 0.
        return c != null ? c.getSeqNo() : 0;
    }

    private int getOwnerSid(SyncContainer<V> c) {
        return c != null ? c.getOwnerSid() : 0;
    }

    private boolean isDeleted(SyncContainer<V> c) {
        return c != null && c.isDeleted();
    }

    /**
     * Send data to a remote peer. Subclasses can override to customize transport.
     */
    protected void sendToPeer(int sid, byte[] data) {
        // Outgoing data is dropped after close or while no callback is set.
        if (!closed.get() && onSendToPeer != null) {
            onSendToPeer.accept(sid, data);
        }
    }

    /**
     * Called when data is received from a remote peer.
     */
    public void receiveFromPeer(int sid, byte[] data) {
        if (closed.get() || data == null) {
            return;
        }
        SyncMapInternalApiRemote peer = peers.get(sid);
        // Bytes from an unknown server register it through addPeer, which also sends that server a
        // full sync request. If the map closed meanwhile, addPeer adds nothing and the data is
        // ignored.
        if (peer == null) {
            addPeer(sid);
            peer = peers.get(sid);
        }
        if (peer == null) {
            return;
        }
        // The task checks the peer's identity when it runs, so data queued for a peer that was
        // removed or replaced is discarded instead of being decoded against a stale context.
        SyncMapInternalApiRemote selectedPeer = peer;
        MetaContext context = selectedPeer.getFastMetaContext();
        executeTrackedAsync(() -> {
            if (closed.get() || peers.get(sid) != selectedPeer) {
                return;
            }
            // Decoding runs against this peer's context, whose localApi from createRemote receives
            // the calls tagged with the sender's id.
            SyncMapInternalApi.META.makeLocal(context, new DataInOutStatic(data));
        });
    }

    /**
     * Persists an accepted version without blocking the peer delivery thread.
     */
    protected ARFuture<Boolean> persistAsync(K key, SyncContainer<V> value) {
        // The future completes with dbPutApplied's answer, with false when the task could not be
        // scheduled because the map is closing, and with an error if persistence threw.
        ARFuture<Boolean> result = ARFuture.make();
        boolean scheduled = executeTrackedAsync(() -> {
            try {
                result.tryDone(dbPutApplied(key, value));
            } catch (Throwable error) {
                Log.error("SyncMap persistence failed", error,
                        "ownerSid", value.getOwnerSid(), "seqNo", value.getSeqNo(),
                        "deleted", value.isDeleted());
                result.tryError(error);
            }
        });
        if (!scheduled) {
            result.tryDone(false);
        }
        return result;
    }

    /**
     * Replicates only the version that was successfully persisted.
     *
     * <p>The remote peer sits outside the local commit boundary. Therefore a send failure
     * to one peer must not roll back local durability or state-vector advancement. Eventual
     * reconciliation remains responsible for later delivery.</p>
     */
    private void persistAcceptedVersion(K key, SyncContainer<V> accepted, SyncPut broadcastData) {
        // Failure or a false result drops the cached version if it is still current and leaves the
        // state vector untouched. Reconciliation will therefore request the version again from
        // peers.
        ARFuture<Boolean> persistence = persistAsync(key, accepted);
        persistence.addListener(result -> {
            if (result.isError() || !Boolean.TRUE.equals(result.getNow())) {
                invalidateFailedVersion(key, accepted);
                return;
            }
            // Advancing only after durable acceptance keeps delta sync requests from claiming
            // versions that storage does not hold.
            stateVector.merge(accepted.getOwnerSid(), accepted.getSeqNo(), Math::max);
            dbMaxSeqNoCache.merge(accepted.getOwnerSid(), accepted.getSeqNo(), Math::max);
            // Remote puts pass null, so versions received from a peer are not rebroadcast; other
            // peers get them through reconciliation.
            if (broadcastData == null || closed.get()) {
                return;
            }
            for (Map.Entry<Integer, SyncMapInternalApiRemote> peer : peers.entrySet()) {
                // Each peer is sent independently, so one failing send does not stop delivery to
                // the rest.
                try {
                    peer.getValue().putRemote(broadcastData);
                } catch (Throwable error) {
                    Log.error("SyncMap replication send failed", error,
                            "peerSid", peer.getKey(), "ownerSid", accepted.getOwnerSid(),
                            "seqNo", accepted.getSeqNo(), "deleted", accepted.isDeleted());
                }
            }
        });
    }

    private void invalidateFailedVersion(K key, SyncContainer<V> failed) {
        // Removal is by identity. If a newer version was accepted meanwhile, or the cached future
        // has not completed, the entry is kept.
        cache.computeIfPresent(key, (ignored, current) -> {
            ARFuture<SyncContainer<V>> future = current != null ? current.get() : null;
            SyncContainer<V> value = future != null && future.isDone() ? future.getNow() : null;
            return value == failed ? null : current;
        });
    }

    /**
     * Releases persistence resources after all local background work has finished.
     */
    protected void closePersistence() {
    }

    /**
     * Runs background work. Override for custom executor, but it must later execute the task.
     */
    protected void executeAsync(ARunnable task) {
        // The default starts a new thread per task; an override must still run every task, or
        // close would wait forever for its phaser party.
        new Thread(task).start();
    }

    /**
     * Apply a PUT from a remote peer (or from local operation if needed).
     */
    public void putRemote(SyncPut data) {
        if (closed.get()) {
            return;
        }
        // The key and container are decoded before any cache work; a null container is ignored.
        K key = keyMeta.deserialize(data.getKey());
        DataInOutStatic in = new DataInOutStatic(data.getValue());
        SyncContainer<V> incoming = SyncContainer.deserialize(valueMeta, in);
        if (incoming == null) {
            return;
        }
        // storageGet first makes the cache hold the stored version. The callback then rereads the
        // cache inside compute, because another writer may have replaced the entry since the load
        // finished.
        storageGet(key).to((ignored) -> {
            AtomicReference<SyncContainer<V>> acceptedRef = new AtomicReference<>();
            cache.compute(key, (ignored2, current) -> {
                ARFuture<SyncContainer<V>> future = current != null ? current.get() : null;
                // A cleared soft reference or a still-pending future counts as no existing
                // version, and the incoming container is accepted unmerged.
                SyncContainer<V> existing = future != null && future.isDone() ? future.getNow() : null;
                SyncContainer<V> accepted = existing == null ? incoming : mergeContainers(existing, incoming);
                // mergeContainers returns the existing container when the incoming one loses or
                // matches it exactly; then nothing is cached, persisted or logged.
                if (accepted == existing) {
                    return current;
                }
                acceptedRef.set(accepted);
                return new SoftReference<>(ARFuture.of(accepted));
            });
            SyncContainer<V> accepted = acceptedRef.get();
            if (accepted == null) {
                return;
            }
            Log.trace("SyncMap.putRemote", "ownerSid", accepted.getOwnerSid(), "seqNo", accepted.getSeqNo(), "deleted", accepted.isDeleted());
            persistAcceptedVersion(key, accepted, null);
        });
    }

    /**
     * Handle a SYNC request from a remote peer with no explicit requester SID.
     */
    public void syncRequest(SyncRequest data) {
        // A requester id of -1 makes the replies go to every peer.
        syncRequest(data, -1);
    }

    /**
     * Handle a SYNC request and reply only to the identified peer.
     */
    private void syncRequest(SyncRequest data, int requesterId) {
        if (closed.get()) {
            return;
        }
        int[] sids = data.getSids();
        long[] seqNos = data.getSeqNos();
        // Null arrays are ignored; empty arrays mean a full sync.
        if (sids == null || seqNos == null) {
            return;
        }
        // Send entries that remote peer may be missing
        BiConsumer<K, SyncContainer<V>> sendEntry = (key, localContainer) -> {
            if (closed.get() || localContainer == null) {
                return;
            }
            try {
                SyncPut putData = new SyncPut(keyMeta.serialize(key), serializeContainerWithData(key, localContainer));
                if (requesterId >= 0) {
                    SyncMapInternalApiRemote requester = peers.get(requesterId);
                    if (requester != null) {
                        sendReconciliationEntry(requesterId, putData);
                    }
                } else {
                    for (Map.Entry<Integer, SyncMapInternalApiRemote> peer : peers.entrySet()) {
                        try {
                            sendReconciliationEntry(peer.getKey(), putData);
                        } catch (Throwable error) {
                            logReconciliationEntryFailure(error, peer.getKey(), key, localContainer);
                        }
                    }
                }
            } catch (Throwable error) {
                logReconciliationEntryFailure(error, requesterId, key, localContainer);
            }
        };

        // A full sync is chosen if either array is empty and streams every stored entry of every
        // owner.
        if (sids.length == 0 || seqNos.length == 0) {
            // Full sync requested for all entries
            forEachStorageEntry(ALL_OWNERS, 0, sendEntry);
        } else {
            // Delta sync
            for (int i = 0; i < Math.min(sids.length, seqNos.length); i++) {
                int owner = sids[i];
                long peerSeq = seqNos[i];
                // The inner filter keeps only versions strictly newer than the peer's number,
                // whatever the storage returns. Owners absent from the request are sent only
                // during full syncs.
                forEachStorageEntry(owner, peerSeq, (key, localContainer) -> {
                    if (localContainer != null && getSeqNo(localContainer) > peerSeq) {
                        sendEntry.accept(key, localContainer);
                    }
                });
            }
        }
    }

    private void logReconciliationEntryFailure(Throwable error, int peerSid, K key,
                                               SyncContainer<V> container) {
        Log.error("SyncMap reconciliation entry send failed", error,
                "peerSid", peerSid, "ownerSid", container.getOwnerSid(),
                "seqNo", container.getSeqNo(), "deleted", container.isDeleted());
    }

    /**
     * Sends one reconciliation entry to the given peer.
     */
    protected void sendReconciliationEntry(int peerSid, SyncPut data) {
        // A peer removed since the request arrived is skipped silently.
        SyncMapInternalApiRemote peer = peers.get(peerSid);
        if (peer != null) {
            peer.putRemote(data);
        }
    }

    private byte[] serializeContainerWithData(K key, SyncContainer<V> container) {
        // Include full data in the container
        DataInOut d = new DataInOut();
        // The whole container, with its version fields, goes into the same byte form that
        // putRemote decodes.
        SyncContainer.serialize(container, valueMeta, d);
        return d.toArray();
    }

    /**
     * Add a peer and send it a full SYNC request.
     */
    public void addPeer(int serverId) {
        if (closed.get()) {
            return;
        }
        // putIfAbsent keeps one remote per server even when two callers race; the losing caller
        // uses the registered one.
        SyncMapInternalApiRemote peer = peers.get(serverId);
        if (peer == null) {
            SyncMapInternalApiRemote created = createRemote(serverId);
            SyncMapInternalApiRemote existing = peers.putIfAbsent(serverId, created);
            peer = existing != null ? existing : created;
        }
        try {
            // A full sync request is sent on every call, including for an existing peer.
            peer.syncRequest(new SyncRequest(new int[0], new long[0]));
        } catch (Throwable error) {
            Log.error("SyncMap full synchronization request failed", error,
                    "peerSid", serverId);
        }
    }

    /**
     * Request all peers to send their container for a key.
     */
    public void requestKey(K key) {
        // The key is serialized once and sent to each peer; a peer that has the key answers
        // through requestEntry with a put to this map.
        byte[] serializedKey = keyMeta.serialize(key);
        for (SyncMapInternalApiRemote peer : peers.values()) {
            try {
                peer.requestEntry(serializedKey);
            } catch (Throwable e) {
                Log.error("SyncMap entry request failed", e);
            }
        }
    }

    /**
     * Sends only the exact key requested by the remote peer.
     */
    private void requestEntry(byte[] serializedKey, int requesterId) {
        // Only registered peers get a reply, and a key absent from storage gets none.
        SyncMapInternalApiRemote requester = peers.get(requesterId);
        if (requester == null) {
            return;
        }
        K key = keyMeta.deserialize(serializedKey);
        storageGet(key).to(container -> {
            if (container == null) {
                return;
            }
            requester.putRemote(new SyncPut(serializedKey, serializeContainerWithData(key, container)));
        });
    }

    private SyncMapInternalApiRemote createRemote(int serverId) {
        // Each peer gets its own context. Its local API captures the peer id, so sync and entry
        // requests from that peer are answered only to it.
        AutoFlushContext ctx = new AutoFlushContext();
        ctx.localApi = new SyncMapInternalApi() {
            private final int peerId = serverId;
            @Override
            public void putRemote(SyncPut data) {
                SyncMap.this.putRemote(data);
            }

            @Override
            public void syncRequest(SyncRequest data) {
                SyncMap.this.syncRequest(data, peerId);
            }

            @Override
            public void requestEntry(byte[] key) {
                SyncMap.this.requestEntry(key, peerId);
            }
        };
        // Bytes flushed by this context go out through sendToPeer to this server.
        ctx.onFlushData(data -> sendToPeer(serverId, data));
        return ctx.makeRemote(SyncMapInternalApi.META);
    }

    /**
     * Remove a peer from communication.
     */
    public void removePeer(int serverId) {
        // Tasks already queued for the removed peer find it gone when they run and skip it.
        peers.remove(serverId);
    }

    /**
     * Persist a local mutation and replicate only the accepted container version.
     */
    public void put(K key, V newValue) {
        applyLocalMutation(key, newValue, false);
    }

    public void delete(K key) {
        if (closed.get()) {
            return;
        }
        // A delete of a missing or already deleted key does nothing. The tombstone keeps the old
        // data and receives its sequence number only after the load completes.
        storageGet(key).to((existing) -> {
            if (existing == null || existing.isDeleted()) {
                return;
            }
            applyLocalMutation(key, existing.getData(), true);
        });
    }

    private void applyLocalMutation(K key, V value, boolean deleted) {
        if (closed.get()) {
            return;
        }
        // The sequence number is taken before merging and is used up even if the write loses.
        // Example: with a cached version seqNo 10 from sid 5, a local write with seqNo 7 loses and
        // nothing is persisted.
        long newSeqNo = localSeqNoCounter.incrementAndGet();
        SyncContainer<V> versioned = new SyncContainer<>(value, mySid, newSeqNo, deleted);
        AtomicReference<SyncContainer<V>> acceptedRef = new AtomicReference<>();
        cache.compute(key, (ignored, current) -> {
            ARFuture<SyncContainer<V>> future = current != null ? current.get() : null;
            SyncContainer<V> existing = future != null && future.isDone() ? future.getNow() : null;
            SyncContainer<V> accepted = existing == null ? versioned : mergeContainers(existing, versioned);
            if (accepted == existing) {
                return current;
            }
            acceptedRef.set(accepted);
            return new SoftReference<>(ARFuture.of(accepted));
        });
        SyncContainer<V> accepted = acceptedRef.get();
        if (accepted == null) {
            return;
        }
        // The broadcast bytes are built from the accepted container, so peers receive exactly the
        // version that is persisted.
        SyncPut putData = new SyncPut(keyMeta.serialize(key), serializeContainerWithData(key, accepted));
        Log.trace("SyncMap.notifyChanged", "peers", peers.size(), "ownerSid", accepted.getOwnerSid(), "seqNo", accepted.getSeqNo(), "deleted", accepted.isDeleted());
        persistAcceptedVersion(key, accepted, putData);
    }
    static {
        // Every second, each registered map sends reconciliation requests to its peers; any
        // throwable from a map is caught.
        RU.scheduleAtFixedRate(1000, TimeUnit.MILLISECONDS, ()->{
            try {
                for(SyncMap<?, ?> m:allSyncMaps){
                    m.broadcastSyncRequest();
                }
            }catch (Throwable t){}
        });
    }
    private void broadcastSyncRequest() {
        if (closed.get() || peers.isEmpty()) {
            return;
        }
        // Rounds are counted only on ticks with peers; round 60, 120 and so on ask for a full
        // sync, about once a minute at this period.
        long round = reconciliationRound.incrementAndGet();
        sendReconciliationRequest(round % 60 == 0);
    }

    /**
     * Immediately sends a full reconciliation request to all peers.
     */
    public final void requestFullReconciliation() {
        sendReconciliationRequest(true);
    }

    private void sendReconciliationRequest(boolean fullReconciliation) {
        if (closed.get() || peers.isEmpty()) {
            return;
        }
        // A full request uses empty arrays. A delta request pairs every owner in the state vector
        // with its highest persisted seqNo, so peers send back only newer entries.
        SyncRequest request;
        if (fullReconciliation) {
            request = new SyncRequest(new int[0], new long[0]);
        } else {
            // Copying the entries into a snapshot keeps the two arrays paired while the state
            // vector changes concurrently.
            List<Map.Entry<Integer, Long>> snapshot = new ArrayList<>(stateVector.entrySet());
            if (snapshot.isEmpty()) {
                // With an empty state vector a delta request is skipped; only full rounds run
                // then.
                return;
            }
            int[] sids = new int[snapshot.size()];
            long[] seqNos = new long[snapshot.size()];
            for (int i = 0; i < snapshot.size(); i++) {
                Map.Entry<Integer, Long> entry = snapshot.get(i);
                sids[i] = entry.getKey();
                seqNos[i] = entry.getValue();
            }
            request = new SyncRequest(sids, seqNos);
        }
        for (Map.Entry<Integer, SyncMapInternalApiRemote> peer : peers.entrySet()) {
            try {
                peer.getValue().syncRequest(request);
            } catch (Throwable error) {
                Log.error("SyncMap reconciliation request failed", error,
                        "peerSid", peer.getKey(), "full", fullReconciliation);
            }
        }
    }

    public final V getData(K key) {
        // The read takes get's future with getNow, so it relies on the value having already been
        // loaded into the cache or from storage.
        return get(key).getNow();
    }

    private boolean executeTrackedAsync(ARunnable task) {
        if (closed.get()) {
            return false;
        }
        // The map registers before checking closed again. If close ran first, the phaser has
        // terminated and register returns a negative phase; if close begins after the check, it
        // waits for this party.
        int phase = asyncTasks.register();
        if (phase < 0 || closed.get()) {
            if (phase >= 0) {
                asyncTasks.arriveAndDeregister();
            }
            return false;
        }
        try {
            executeAsync(() -> {
                try {
                    task.run();
                } finally {
                    // The party is released in finally, so close's wait finishes even when a task
                    // throws.
                    asyncTasks.arriveAndDeregister();
                }
            });
            return true;
        } catch (Throwable error) {
            // If the executor throws while scheduling, the party is released before the error is
            // rethrown, so close cannot wait on a task that never runs.
            asyncTasks.arriveAndDeregister();
            throw error;
        }
    }
}
