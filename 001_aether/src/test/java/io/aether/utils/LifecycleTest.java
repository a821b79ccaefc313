/*
 * Covers teardown and background helpers. Destroyer gathers closers, timers and asynchronous units
 * into one destroy future, and AutoRun tasks run their work on request. TimeoutChecker raises
 * warnings, and the weak maps and collection forget keys once nothing else holds them. The weak
 * cases rely on gcUntil to drive garbage collection within its polling window.
 */
package io.aether.utils;

import io.aether.utils.futures.AFuture;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class LifecycleTest {

    /**
     * Requests a collection and sleeps 20 ms, up to 100 times (about two seconds), and stops early
     * once the condition holds. The final check is returned, so a caller can also expect the
     * condition to stay false.
     */
    private static boolean gcUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            System.gc();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    void destroyerAutoRunAndTimeouts() throws Exception {
        Destroyer d = new Destroyer("test");
        AtomicBoolean closed = new AtomicBoolean();
        AFuture slowUnit = AFuture.make();
        ScheduledFuture<?> timer = RU.schedule(60_000, () -> {
        });
        d.add(() -> closed.set(true));
        // This unit is a function of the force flag that returns a future, and destroy has to wait
        // for that future.
        d.add(force -> slowUnit);
        d.add(timer);
        // destroy(false) runs the closer and cancels the timer before it returns; only the future
        // unit is still pending.
        AFuture destroyed = d.destroy(false);
        assertTrue(closed.get());
        assertTrue(timer.isCancelled());
        assertFalse(destroyed.isFinalStatus(), "waits for every unit");
        slowUnit.done();
        assertTrue(destroyed.isDone());
        assertSame(destroyed, d.destroy(true), "only the first call tears down");
        assertTrue(d.isDestroyed());

        CountDownLatch worked = new CountDownLatch(1);
        // With Runnable::run as the executor the work is handed off inline, and the latch still
        // allows up to three seconds.
        AutoRun.TaskImpl task = new AutoRun.TaskImpl(Runnable::run) {
            @Override
            public void work() {
                worked.countDown();
            }
        };
        task.needWork();
        assertTrue(worked.await(3, TimeUnit.SECONDS));

        AtomicInteger warned = new AtomicInteger();
        TimeoutChecker fired = TimeoutChecker.errorMs(20, warned::incrementAndGet);
        // This supplier would add 100, so a final total of exactly 1 shows that it never ran.
        TimeoutChecker doneInTime = TimeoutChecker.errorMs(20, () -> warned.addAndGet(100));
        doneInTime.done();
        Thread.sleep(200);
        assertEquals(1, warned.get(), "the message is evaluated only when the limit passes");
        fired.done();
    }

    @Test
    void weakContainersDropCollectedKeys() throws Exception {
        WeakConcurrentHashMap<Object, String> byEquals = new WeakConcurrentHashMap<>();
        WeakIdenticalConcurrentHashMap<Object, String> byIdentity = new WeakIdenticalConcurrentHashMap<>();
        WeakCollection<Object> col = new WeakCollection<>();
        String kept = "kept";
        String v = "v";
        // new String makes a key that only this variable holds, while the literal "kept" stays
        // reachable as a constant.
        Object key = new String("k");
        byEquals.put(key, v);
        byIdentity.put(key, v);
        byIdentity.put(kept, v);
        col.add(key);
        col.add(kept);
        assertEquals(v, byEquals.get(new String("k")), "equal keys match");
        assertNull(byIdentity.get(new String("k")), "only the same key matches");
        assertEquals(v, byIdentity.get(key));
        assertEquals(2, col.size());

        key = null;
        assertTrue(gcUntil(() -> col.size() == 1));
        assertSame(kept, col.iterator().next());
        // The equals map is purged by its cleaner (every second), the identity map on its next put.
        assertTrue(gcUntil(() -> byEquals.isEmpty()));
        byIdentity.put("other", v);
        // The count of 2 is "kept" plus "other", which shows the entry for the collected key is
        // gone.
        assertEquals(2, byIdentity.size());
        assertTrue(col.remove(kept));
        assertTrue(col.isEmpty());
    }

    @Test
    void addAfterDestroyAndMultiDefaultTimeout() throws Exception {
        Destroyer d = new Destroyer("late");
        d.destroy(false);
        AtomicBoolean closed = new AtomicBoolean();
        d.add(() -> closed.set(true));
        assertTrue(closed.get(), "a unit added after destroy is destroyed at once");

        CountDownLatch worked = new CountDownLatch(1);
        AutoRun.Multi multi = new AutoRun.Multi(Runnable::run);
        AutoRun.Multi.Task sub = new AutoRun.Multi.Task(multi) {
            @Override
            public void work() {
                worked.countDown();
            }
        };
        sub.needWork();
        assertTrue(worked.await(3, TimeUnit.SECONDS), "a subtask with the default timeout runs");
    }

    @Test
    void identityMapHashesByIdentity() throws Exception {
        WeakIdenticalConcurrentHashMap<Object, String> map = new WeakIdenticalConcurrentHashMap<>();
        List<Integer> key = new ArrayList<>();
        map.put(key, "v");
        // Adding to the list changes its hashCode, yet the lookup still succeeds because keys are
        // matched by identity.
        key.add(1);
        assertEquals("v", map.get(key));
        assertSame(key, map.keySet().iterator().next());
        map.put(key, new String("held only by the map"));
        // The lambda captures key, which keeps it reachable, so the two-second wait is expected to
        // end with the value still present.
        assertFalse(gcUntil(() -> map.get(key) == null), "a value lives while its key does");
    }
}
