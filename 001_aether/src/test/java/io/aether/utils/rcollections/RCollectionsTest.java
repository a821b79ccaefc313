/*
 * Tests the observable collections RMap, RSet, RCollection and RQueue with add, remove and update
 * listeners. It also covers future-backed views of a map and two-way links between collections
 * through a pair of conversion functions. Finally it checks the request-batching BMap and the
 * push-style BPushMap, whose futures are resolved by later puts.
 */
package io.aether.utils.rcollections;

import io.aether.utils.futures.ARFuture;
import io.aether.utils.futures.ARFutureWithFlag;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

class RCollectionsTest {

    @Test
    void observableCollectionsAndBatchingCaches() {
        RMap<String, Integer> map = RCol.map();
        map.put("a", 1);
        RFMap<String, Integer> futures = map.mapToFutures();
        assertEquals(1, futures.get("a").getNow());
        // An absent key yields a pending future, which the later put of "b" completes.
        ARFutureWithFlag<Integer> b = futures.get("b");
        assertFalse(b.isDone());
        map.put("b", 2);
        assertEquals(2, b.getNow());
        // A later put into the source reaches views built on the futures.
        List<String> byValue = new ArrayList<>();
        // This view multiplies values by 10, and its inverse divides by 10.
        futures.mapValFuture(v -> v * 10, v -> v / 10).forUpdate().add(u -> byValue.add(u.key + "=" + u.newValue.getNow()));
        // Keys of this view are derived from values, so 40 becomes key 140; the inverse function
        // returns null.
        RFMap<Integer, Integer> byKey = futures.mapKeyFuture(v -> v + 100, v -> null);
        List<Integer> keys = new ArrayList<>();
        byKey.forUpdate().add(u -> keys.add(u.key));
        map.put("d", 40);
        // Only "d" changes after the listeners attach, so each view logs one update: 40 becomes
        // 400, and the key becomes 140.
        assertEquals(List.of("d=400"), byValue);
        assertEquals(List.of(140), keys);
        assertEquals(40, byKey.get(140).getNow());

        RSet<Integer> numbers = RCol.set();
        RSet<String> names = RCol.set();
        // The link works both ways: an Integer added here appears in names as text, and removing
        // that text removes the Integer.
        numbers.link(names, String::valueOf, Integer::valueOf);
        numbers.add(5);
        assertEquals(Set.of("5"), names);
        names.remove("5");
        assertTrue(numbers.isEmpty());

        RQueue<String> queue = RQueue.of(new ConcurrentLinkedQueue<>());
        List<String> polled = new ArrayList<>();
        // A poll counts as a removal and reaches this listener.
        queue.forRemove().add(polled::add);
        queue.offer("x");
        assertEquals("x", queue.poll());
        assertEquals(List.of("x"), polled);

        // BMap: a get queues a request for the key; putting the answer resolves the waiting future.
        BMap<Integer, String> bMap = new BMap<>("test", 1000, 10);
        ARFuture<String> f = bMap.getFuture(7);
        // The single request is handed out by the first poll, which leaves the queue empty.
        assertEquals(7, bMap.pollNextRequest());
        assertNull(bMap.pollNextRequest());
        bMap.put(7, "seven");
        assertEquals("seven", f.get(1000));
        // The put also keeps the value, so getNow returns it afterwards.
        assertEquals("seven", bMap.getNow(7));

        BPushMap<Integer, String> push = new BPushMap<>("push");
        ARFuture<String> pf = push.getFuture(1);
        push.put(1, "one");
        assertEquals("one", pf.get(1000));
    }

    @Test
    void eventsOnAddRemoveReplace() {
        RMap<String, Integer> map = RCol.map();
        List<String> log = new ArrayList<>();
        map.forUpdate().add(u -> log.add(u.key + ":" + u.oldValue + "->" + u.newValue));
        map.forRemove().add(e -> log.add("-" + e.getKey() + ":" + e.getValue()));
        map.put("a", 1);
        map.put("a", 1); // same value: no event
        map.put("a", 2);
        map.remove("a");
        map.remove("a"); // absent key: no event
        map.put("b", 3);
        map.clear();
        // Trace: a is put as 1, the repeat is ignored, a goes from 1 to 2, a is removed, the
        // second remove is ignored, b is put as 3, and clear removes b. Both listeners write to
        // one log in event order.
        assertEquals(List.of("a:null->1", "a:1->2", "-a:2", "b:null->3", "-b:3"), log);

        RSet<Integer> set = RSet.of(new HashSet<>());
        List<String> setLog = new ArrayList<>();
        set.forAdd().add(v -> setLog.add("+" + v));
        set.forRemove().add(v -> setLog.add("-" + v));
        set.add(1);
        set.add(1);
        set.addAndRemove(Set.of(2));
        // addAndRemove makes the set equal to {2}: 2 is added before 1 is removed.
        assertEquals(List.of("+1", "+2", "-1"), setLog);

        RCollection<Integer> source = RCollection.of(new ArrayList<>());
        RCollection<String> view = source.map(String::valueOf, Integer::valueOf);
        List<String> viewLog = new ArrayList<>();
        view.forAdd().add(v -> viewLog.add("+" + v));
        view.forRemove().add(v -> viewLog.add("-" + v));
        // Adding "4" through the view stores 4 in source, and removing 4 from source is reported
        // by the view as "-4".
        view.add("4");
        source.remove(4);
        assertEquals(List.of("+4", "-4"), viewLog);
    }

    @Test
    void bMapErrors() throws InterruptedException {
        BMap<Integer, String> bMap = new BMap<>("timeout", 100, 10);
        ARFuture<String> unknown = bMap.getFuture(0, 2);
        // Marking key 2 as unknown fails its waiting future with a TimeoutException.
        bMap.putUnknownBatch(List.of(2));
        assertInstanceOf(TimeoutException.class, unknown.getError());

        ARFuture<String> f = bMap.getFuture(0, 1);
        assertEquals(1, bMap.pollNextRequest());
        // Nobody answers: the periodic sweep fails the request once its time is over.
        for (int i = 0; i < 100 && !f.isDone() && f.getError() == null; i++) Thread.sleep(50);
        assertInstanceOf(TimeoutException.class, f.getError());
        assertNull(bMap.getNow(1));
    }

    @Test
    void bMapValueAfterErrorAndBPushMapNullValue() throws Exception {
        BMap<Integer, String> bMap = new BMap<>("retry", 1000, 10);
        bMap.getFuture(3);
        bMap.putError(3, new IllegalStateException("down"));
        // A value put after an error still answers a later getFuture for the same key.
        bMap.put(3, "three");
        assertEquals("three", bMap.getFuture(3).get(1000));

        BPushMap<Integer, String> push = new BPushMap<>("nulls");
        ARFuture<List<String>> all = push.getAllAsFuture(new Integer[]{1, 2}, l -> l);
        push.put(1, null);
        push.put(2, "two");
        // A null value counts as an answer, and the list keeps the order of the requested keys.
        assertEquals(Arrays.asList(null, "two"), all.get(1000));
    }

    @Test
    void linkedQueuesStayInSync() {
        RQueue<String> lower = RQueue.of(new ConcurrentLinkedQueue<>());
        RQueue<String> upper = RQueue.of(new ConcurrentLinkedQueue<>());
        lower.link(upper, String::toUpperCase, String::toLowerCase);
        lower.add("abc");
        assertEquals(List.of("ABC"), new ArrayList<>(upper));
        assertEquals(List.of("abc"), new ArrayList<>(lower));
        upper.remove("ABC");
        assertTrue(lower.isEmpty());
    }

    @Test
    void futuresContainsKeyCreatesNothing() {
        RFMap<String, Integer> futures = RCol.<String, Integer>map().mapToFutures();
        assertFalse(futures.containsKey("absent"));
        assertEquals(0, futures.size());
    }
}
