/*
 * Tests AFuture, which completes without a value, and ARFuture, which carries one. It covers
 * composition with map, all, any and to, the spread of errors and cancels, timeouts, and the
 * refusal of a second final state.
 */
package io.aether.utils.futures;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class AFutureTest {

    @Test
    void composeMapAllAnyAndGet() {
        ARFuture<Integer> a = ARFuture.make();
        ARFuture<Integer> b = ARFuture.make();
        // The mapping is registered before a completes; with a done as 1 the result is "v" + (1 +
        // 1) = "v2".
        ARFuture<String> mapped = a.map(v -> "v" + (v + 1));
        ARFuture<List<Integer>> all = ARFuture.all(List.of(a, b));
        // a completes before b's thread is even started, so any yields 1.
        ARFuture<Integer> any = ARFuture.any(a, b);
        AFuture plain = AFuture.make();
        // AFuture.of() is already complete, so allPlain waits only on plain.
        AFuture allPlain = AFuture.all(plain, AFuture.of());
        ARFuture<Integer> copy = ARFuture.make();
        b.to(copy);

        a.done(1);
        // b completes on another thread, so the get calls below have to block until it does.
        new Thread(() -> b.done(2)).start();
        plain.done();

        assertEquals("v2", mapped.get(2000));
        assertEquals(List.of(1, 2), all.get(2000));
        assertEquals(1, any.get(2000).intValue());
        assertEquals(2, copy.get(2000).intValue());
        assertTrue(allPlain.isDone());
        assertEquals(5, ARFuture.of(5).getNow().intValue());
    }

    @Test
    void errorsPropagateThroughMapAllAndGet() {
        ARFuture<Integer> a = ARFuture.make();
        ARFuture<Integer> mapped = a.map(v -> v * 2);
        AFuture f = AFuture.make();
        AFuture all = AFuture.all(f, AFuture.make());
        AtomicReference<Throwable> seen = new AtomicReference<>();
        mapped.onError(seen::set);

        IllegalStateException e = new IllegalStateException("boom");
        a.error(e);
        f.error(e);

        assertSame(e, seen.get());
        assertSame(e, all.getError());
        // The failed f passes its own error through, and the supplier's future of 1 does not
        // replace it.
        assertSame(e, f.mapRFutureWithDecomposite(() -> ARFuture.of(1)).getError());
        assertThrows(IllegalStateException.class, mapped::get);
        // A throwing mapper fails the mapped future instead of the caller.
        ARFuture<Integer> bad = ARFuture.of(1).map(v -> {
            throw new ArithmeticException();
        });
        assertInstanceOf(ArithmeticException.class, bad.getError());
        // A second final state is refused.
        assertFalse(a.tryDone(1));
    }

    @Test
    void timeouts() throws InterruptedException {
        ARFuture<Integer> never = ARFuture.make();
        assertThrows(TimeoutException.class, () -> never.get(50));
        AtomicBoolean task = new AtomicBoolean();
        // After 50 the task runs and the future fails with a TimeoutException, while
        // waitSuccessful is still expected to return true.
        AFuture f = AFuture.make().timeoutMs(50, () -> task.set(true));
        assertTrue(f.waitSuccessful(3000));
        assertTrue(task.get());
        assertInstanceOf(TimeoutException.class, f.getError());
        // A future done in time is not touched by its timeout.
        AFuture ok = AFuture.make().timeoutMs(50, () -> task.set(false));
        ok.done();
        Thread.sleep(150);
        assertTrue(ok.isDone());
        // task stays true because the timeout task of ok, which would set it to false, never ran.
        assertTrue(task.get());
    }

    @Test
    void cancel() {
        AFuture f = AFuture.make();
        AtomicBoolean cancelled = new AtomicBoolean();
        // The listener runs during tryCancel, and a second tryCancel fails because the future is
        // already final.
        f.onCancel(() -> cancelled.set(true));
        assertTrue(f.tryCancel());
        assertTrue(f.isCanceled());
        assertTrue(cancelled.get());
        assertFalse(f.tryCancel());

        ARFuture<String> r = ARFuture.make();
        AtomicBoolean rc = new AtomicBoolean();
        r.onCancel(() -> rc.set(true));
        r.error(new IllegalStateException());
        assertFalse(rc.get(), "other errors are not cancels");
        assertFalse(r.isCanceled());

        assertTrue(AFuture.canceled().isCanceled());
        assertInstanceOf(CancellationException.class, ARFuture.canceled().getError());
    }

    @Test
    void runCompletesAndAllOfTwoFails() {
        // With Runnable::run as the executor the task runs inline, so the future is done when run
        // returns.
        assertTrue(AFuture.run(Runnable::run, () -> {}).isDone());
        RuntimeException e = new RuntimeException("x");
        // Building all from two futures, one of them failed, does not throw; the failure becomes
        // the error of the combined future.
        var all = assertDoesNotThrow(() -> ARFuture.all(ARFuture.of(1), ARFuture.<Integer>ofThrow(e)));
        assertSame(e, all.getError());
    }
}
