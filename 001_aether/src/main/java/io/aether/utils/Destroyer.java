/*
 * Gathers resources that must be released together: Destroyable units, plus scheduled futures and
 * AutoCloseables wrapped in private adapters, wait in a concurrent queue until destroy drains it.
 * The first destroy call claims a single AFuture by compareAndSet and starts every queued unit's
 * destroy without waiting between them. That future completes once all units have finished or
 * failed, and later calls return the same future. A unit added after destruction began is
 * destroyed at once.
 */
package io.aether.utils;

import io.aether.logger.Log;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.Destroyable;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class Destroyer implements Destroyable {
    final public String name;
    private final Queue < Destroyable > queue = new ConcurrentLinkedQueue <>();
    /**
     * Null until the first destroy. Its non-null value serves both as the destroyed flag and as
     * the future shared by every destroy call.
     */
    volatile AtomicReference < AFuture > destroyFuture = new AtomicReference <>();

    public Destroyer(String name) {
        this.name = name;
    }

    public boolean isDestroyed() {
        return destroyFuture.get() != null;
    }

    @Override
    public String toString() {
        return name;
    }

    public void add(Destroyable destroyable) {
        queue.add(destroyable);
        // Queuing first and checking afterwards covers a destroy running at the same moment. If
        // destroy already drained the queue, the unit is removed and destroyed here; if destroy
        // polled it first, remove fails, so it is not destroyed twice.
        if (isDestroyed() && queue.remove(destroyable)) {
            destroyable.destroy(false);
        }
    }

    public void add(ScheduledFuture <?> os) {
        add(new ScheduledFutureDestroyable(os));
    }

    public void add(AutoCloseable os) {
        add(new AutoCloseableDestroyable(os));
    }

    public void remove(Destroyable destroyable) {
        queue.remove(destroyable);
    }

    public void remove(ScheduledFuture <?> os) {
        // The queue holds wrappers, so this scans for the first wrapper around an equal future and
        // removes it.
        Iterator < Destroyable > it = queue.iterator();
        while (it.hasNext()) {
            Destroyable d = it.next();
            if (d instanceof ScheduledFutureDestroyable && ((ScheduledFutureDestroyable) d).future.equals(os)) {
                it.remove();
                return;
            }
        }
    }

    public void remove(AutoCloseable os) {
        Iterator < Destroyable > it = queue.iterator();
        while (it.hasNext()) {
            Destroyable d = it.next();
            if (d instanceof AutoCloseableDestroyable && ((AutoCloseableDestroyable) d).closeable.equals(os)) {
                it.remove();
                return;
            }
        }
    }

    @Override
    public AFuture destroy(boolean force) {
        AFuture res = AFuture.make();
        if (!destroyFuture.compareAndSet(null, res)) {
            return destroyFuture.get();
        }
        // Starts at 1 as a guard held by the drain loop, so res cannot complete while units are
        // still being taken. Each unit adds one, and each completion, failure or thrown exception
        // removes one. With two units finishing at once the count goes 1, 2, 1, 2, 1, and the
        // final decrement to 0 after the queue empties completes res.
        final AtomicInteger counter = new AtomicInteger(1);
        while (true) {
            Destroyable e = queue.poll();
            if (e == null) {
                if (counter.decrementAndGet() == 0) res.tryDone();
                break;
            }
            counter.incrementAndGet();
            try {
                // A failing unit is only logged and still counts as finished; the timeout callback
                // just warns and does not change the counter.
                e.destroy(force).
                        to(
                        () -> {
                            if (counter.decrementAndGet() == 0) res.tryDone();
                        },
                        error -> {
                            Log.warn("Destroy unit failed", error, "unit", e);
                            if (counter.decrementAndGet() == 0) res.tryDone();
                        }
                ).timeout(9, () -> {
                    Log.warn("Timeout destroy: $unit", "unit", e);
                });
            } catch (Exception ex) {
                Log.warn("destroy exception", ex);

                if (counter.decrementAndGet() == 0) res.tryDone();
            }

        }
        res.timeout(9, () -> {
            Log.warn("Timeout destroy all: $unit", "unit", this);
        });
        return res;
    }

    private static class ScheduledFutureDestroyable implements Destroyable {
        final ScheduledFuture < ? > future;

        public ScheduledFutureDestroyable(ScheduledFuture < ? > future) {
            this.future = future;
        }

        @Override
        public String toString() {
            return future.toString();
        }

        @Override
        public AFuture destroy(boolean force) {
            // force becomes cancel's mayInterruptIfRunning flag, and the returned future is
            // already complete.
            future.cancel(force);
            return AFuture.completed();
        }
    }

    private static class AutoCloseableDestroyable implements Destroyable {
        final AutoCloseable closeable;

        public AutoCloseableDestroyable(AutoCloseable closeable) {
            this.closeable = closeable;
        }

        @Override
        public String toString() {
            return closeable.toString();
        }

        @Override
        public AFuture destroy(boolean force) {
            // With force, a close error is only logged and the unit counts as done. Without force,
            // the error fails the returned future, which destroy logs as a failed unit.
            if (force) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    Log.warn("destroy exception", e);
                }
                return AFuture.completed();
            }
            try {
                closeable.close();
                return AFuture.completed();
            } catch (Exception e) {
                return AFuture.doThrow(e);
            }
        }
    }
}
