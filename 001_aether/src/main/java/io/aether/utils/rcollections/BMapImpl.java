/*
 * A map of futures keyed by K that tracks which keys are still awaited. Reading a missing key
 * through data creates a pending future and records the key as a request, both globally and in
 * every Sender. Resolving the future fires a valueUpdate event and drops the request; putError
 * fails the future and drops it too. Each Sender belongs to one caller object and keeps its own
 * copy of outstanding requests, seeded from all current requests. extract drains that copy, so a
 * given sender receives each request once unless it is added again.
 */
package io.aether.utils.rcollections;

import io.aether.utils.ConcurrentHashMapWithDefault;
import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.RU;
import io.aether.utils.WeakConcurrentHashMap;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFutureWithFlag;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.slots.EventConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BMapImpl<K,V> implements BMap<K,V> {
    final Set<K> allRequests = new ConcurrentHashSet<>();
    final EventConsumer<Update<K, V>> valueUpdate = new EventConsumer<>();
    final Map<Object, Sender> senders = new WeakConcurrentHashMap<>();
    // A missing key gets a pending future and is registered as a request until it resolves
    final Map<K, ARFutureWithFlag<V>> data = new ConcurrentHashMapWithDefault<>(k->{
        var future = new ARFutureWithFlag<V>();
        // Once the future completes, the key stops being a request and listeners get an Update
        // carrying null as its third field.
        future.to(v->{
            removeRequest(k);
            valueUpdate.fire(new Update<>(k,v,null));
        });
        // The key is registered only after the callback is attached.
        addRequest(k);
        return future;
    });

    public BMapImpl(int initialCapacity, String name, long timeoutMs) {
    }

    private boolean removeRequest(K key){
        boolean res = allRequests.remove(key);
        // Clearing the key from each sender as well keeps later extract calls from returning a
        // resolved key.
        for(Sender s:senders.values())
            s.requests.remove(key);
        return res;
    }

    void addRequest(K key){
        allRequests.add(key);
        for(Sender s: senders.values())
            s.requests.add(key);
    }


    @NotNull
    @Override
    public ARFutureWithFlag<V> getFuture(@NotNull K key) {
        // data creates an entry on a miss, so this never returns null, and the first read of a key
        // registers it as a request.
        return data.get(key);
    }

    @NotNull
    @Override
    public Set<K> getPendingRequests() {
        return allRequests;
    }

    @Override
    public void putResolved(@NotNull K key, @NotNull V value) {
        // tryDone leaves an already completed future as it is. On an unknown key, this first
        // creates the pending future and then resolves it.
        data.get(key).tryDone(value);
    }

    @Override
    public void putResolved(@NotNull K key, @NotNull AConsumer<V> updater, V value) {
        var f = data.get(key);
        // If the future was already done, the stored value goes to updater instead. For example, a
        // second call for the same key passes the first call's value to updater. A null current
        // value is skipped.
        if(!f.tryDone(value)){
            V v = f.getNow();
            if(v!=null)
                updater.accept(v);
        }
    }

    @Override
    public void putError(@NotNull K key, @NotNull Throwable error) {
        var future = data.get(key);
        future.tryError(error);
        // The request is removed here explicitly after the future is failed.
        removeRequest(key);
    }
    @Override
    public EventConsumer<Update<K,V>> forValueUpdate() {
        return valueUpdate;
    }

    Sender getSender(Object k) {
        // Each sender object gets one Sender, created and seeded on first use.
        return senders.computeIfAbsent(k, kk->new Sender());
    }

    @Override
    public K[] getRequestsFor(Class<K> elementType, Object sender) {
        return getSender(sender).extract(elementType);
    }

    @Override
    public boolean isRequests() {
        return !allRequests.isEmpty();
    }

    @Override
    public boolean isRequestsFor(@NotNull Object sender) {
        // Querying an unseen sender creates its Sender, so this reports true while any request is
        // pending.
        return !getSender(sender).requests.isEmpty();
    }

    @Override
    public AFuture destroy(boolean force) {
        return AFuture.completed();
    }

    @Override
    public EventConsumer<Update<K, ARFutureWithFlag<V>>> forUpdate() {
        return new EventConsumer<>();
    }

    @Override
    public EventConsumer<Entry<K, ARFutureWithFlag<V>>> forRemove() {
        return new EventConsumer<>();
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return data.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("containsValue is not supported on future maps");
    }

    @Override
    public ARFutureWithFlag<V> get(Object key) {
        return this.getFuture(RU.cast(key));
    }

    @Override
    public @Nullable ARFutureWithFlag<V> put(K key, ARFutureWithFlag<V> value) {
        throw new UnsupportedOperationException("Cannot put ARFutureWithFlag directly to BMapImpl");
    }

    @Override
    public ARFutureWithFlag<V> remove(Object key) {
        removeRequest(RU.cast(key));
        // A later get on this key creates a fresh pending future and registers it again.
        return data.remove(key);
    }

    @Override
    public @NotNull RSet<K> keySet() {
        return RSet.of(data.keySet());
    }

    @Override
    public @NotNull RCollection<ARFutureWithFlag<V>> values() {
        return RCollection.of(data.values());
    }

    @Override
    public @NotNull RSet<Entry<K, ARFutureWithFlag<V>>> entrySet() {
        return RSet.of(data.entrySet());
    }

    class Sender{
        final Set<K> requests = new ConcurrentHashSet<>();
        Sender(){
            requests.addAll(allRequests);
        }
        public K[] extract(Class<K> elementType){
            // The requests are copied first and only those copied keys are removed, so a key added
            // in between stays for the next call. With {a,b}, this returns [a,b], and the next
            // call returns an empty array until a new request arrives.
            ObjectArrayList<K> r = new ObjectArrayList<>(requests);
            requests.removeAll(r);
            // The array is built with elementType, so callers get a correctly typed K[].
            return r.toArray(RU.cast(Array.newInstance(elementType,r.size())));
        }
    }

}
