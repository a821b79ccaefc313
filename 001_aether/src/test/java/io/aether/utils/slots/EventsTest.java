/*
 * Tests the slot package's event types. An EventConsumer takes a permanent listener and a one-shot
 * listener, and an EventConsumerWithQueue hands over values that were fired before any listener
 * existed. AMFuture is checked for mapping and for its rule that setting the same value does not
 * fire again. An EventSourceRunnable holds tasks until it is enabled. A second test expects that
 * mapping an AMFuture that already has a value calls the mapper exactly once.
 */
package io.aether.utils.slots;

import io.aether.utils.TaskConsumer;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AConsumer;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class EventsTest {

    @Test
    void consumersFuturesAndSources() {
        List<String> got = new ArrayList<>();
        EventConsumer<String> ec = new EventConsumer<>();
        AConsumer<String> all = v -> got.add("all:" + v);
        ec.add(all);
        ec.once(new TaskConsumer<>() {
            @Override
            protected void runTask(String v) {
                got.add("once:" + v);
            }
        });
        // Both listeners see "a" in the order they were added. The expected list shows that the
        // once listener drops itself after one value and that remove takes all out, so "b" reaches
        // nobody.
        ec.fire("a");
        ec.remove(all);
        ec.fire("b");
        assertEquals(List.of("all:a", "once:a"), got);

        got.clear();
        EventConsumerWithQueue<String> q = new EventConsumerWithQueue<>();
        // "early" is fired before any listener exists, so it is held and handed to the listener
        // when add is called, ahead of "late".
        q.fire("early");
        q.add(got::add);
        q.fire("late");
        assertEquals(List.of("early", "late"), got);

        AMFuture<Integer> m = new AMFuture<>();
        AMFuture<String> mapped = m.map(v -> "n" + v);
        ARFuture<Integer> first = m.mapToARFuture();
        m.set(1);
        // getNow returns the current 1, so set(1) reports false. first keeps 1 after m moves to 2,
        // while mapped follows to "n2".
        assertFalse(m.set(m.getNow()), "the same value does not fire again");
        m.set(2);
        assertEquals("n2", mapped.getNow());
        assertEquals(1, first.getNow().intValue());

        got.clear();
        EventSourceRunnable src = new EventSourceRunnable();
        AFuture enabled = src.toFuture();
        src.run(() -> got.add("queued"));
        src.runPermanent(() -> got.add("permanent"));
        assertTrue(got.isEmpty());
        // enable returns true only when it switches the source on. It runs the permanent task
        // before the queued one, and while enabled, run executes a task at once.
        assertTrue(src.enable());
        assertFalse(src.enable(), "only the switching call runs the tasks");
        src.run(() -> got.add("direct"));
        // After a disable, the next enable runs only the permanent task again; the one-time tasks
        // are not kept.
        src.disable();
        src.enable();
        assertEquals(List.of("permanent", "queued", "direct", "permanent"), got);
        assertTrue(enabled.isDone());
    }

    @Test
    void mapOfSetFutureRunsOnce() {
        AtomicInteger calls = new AtomicInteger();
        AMFuture<String> mapped = new AMFuture<>(1).map(v -> {
            calls.incrementAndGet();
            return "n" + v;
        });
        List<String> fired = new ArrayList<>();
        mapped.add(fired::add);
        // The mapper runs once, even though the source already holds 1 when map is called and a
        // listener is added afterwards.
        assertEquals(1, calls.get());
        assertEquals(List.of("n1"), fired);
    }
}
