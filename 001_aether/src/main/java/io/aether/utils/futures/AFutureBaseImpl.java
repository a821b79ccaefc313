/*
 * Lock-free core behind both kinds of future. result goes from null to a single final value by
 * compare-and-set, and a null value is stored as NULL so it still counts as final. Listeners form
 * a linked stack in tasks: pingListeners swaps it for NOP_TASK and runs the drained nodes, and an
 * addListener call that sees NOP_TASK runs its listener directly. Blocking waits, timeouts and
 * to() all work by adding listeners.
 */
package io.aether.utils.futures;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.utils.CTypeI;
import io.aether.utils.RU;
import io.aether.utils.TimeoutChecker;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;

import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

import org.jetbrains.annotations.NotNull;

abstract class AFutureBaseImpl<Self extends AFutureBase<Self>> implements AFutureBase<Self> {

    /**
     * Stored in place of a null result, because null in result means not yet final.
     */
    static final Object NULL = new Object();

    /**
     * Compare-and-set handles for result and tasks; the string names must match the field
     * declarations below.
     */
    static final VarHandle OFFSET_RESULT = CTypeI.of(AFutureBaseImpl.class).getFieldVarHandle("result");
    static final VarHandle TASKS = CTypeI.of(AFutureBaseImpl.class).getFieldVarHandle("tasks");

    /**
     * Sentinel marking the listener stack as already drained.
     */
    static final Task<?> NOP_TASK = new Task<>(d -> {
    }, null, null);


    private static final boolean DISABLE_TIMEOUT = false;
    volatile Object result;
    /**
     * Newest listener is at the head, so drained listeners run in reverse order of registration.
     */
    volatile Task<Self> tasks;


    @Override
    public Self onError(AConsumer<Throwable> l) {
        addListener(f -> {
            if (f.isError())
                l.accept(f.getError());
        });
        return (Self) this;
    }

    @Override
    public Self onError(AFuture l) {
        return onError(l::error);
    }

    @Override
    public Self onError(ARFuture<?> l) {
        return onError(l::error);
    }


    @Override
    public boolean isFinalStatus() {
        // True for both done and error, including a null value stored as NULL.
        return result != null;
    }

    @Override
    public void waitSuccessful() {
        if (isFinalStatus())
            return;

        final Thread currentThread = Thread.currentThread();
        // The listener unparks this thread; when addListener returns false the future was already
        // final and the loop is skipped.
        if (addListener(c -> LockSupport.unpark(currentThread)))
            while (!isFinalStatus()) {
                // park may return spuriously, so the loop rechecks the status every time.
                LockSupport.park();
                if (Thread.currentThread().isInterrupted()) {
                    // The interrupt flag stays set and the wait ends even though the future may
                    // still be pending.
                    RU.error(new InterruptedException());
                    break;
                }
            }
    }

    @Override
    public boolean waitSuccessful(long timeout) {
        if (isFinalStatus())
            return true;
        final Thread currentThread = Thread.currentThread();
        if (addListener(c -> LockSupport.unpark(currentThread))) {
            long begin = RU.time();
            while (!isFinalStatus()) {
                // Time left from the start: with timeout 500 and 200 already elapsed, the thread
                // parks for up to 300.
                long t2 = timeout - (RU.time() - begin);
                if (t2 <= 0)
                    return false;
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(t2));
                if (Thread.currentThread().isInterrupted()) {
                    RU.error(new InterruptedException());
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isError() {
        // Any Throwable stored as the result counts as an error.
        return result instanceof Throwable;
    }

    @Override
    public Self error(Throwable e) {
        updateStatus(e);
        return (Self) this;
    }

    @Override
    public Throwable getError() {
        // Returns null while pending; if the result is a non-Throwable done value, the cast throws
        // ClassCastException.
        return (Throwable) result;
    }

    @Override
    public void setError(Throwable e) {
        updateStatus(e);
    }


    @Override
    public boolean updateStatus(Object result) {
        // Maps null to NULL so that the compare-and-set below still makes the future final.
        if (result == null) result = NULL;
        // Only the first caller wins, and the listeners then run on that caller's thread.
        if (OFFSET_RESULT.compareAndSet(this, null, result)) {
            pingListeners();
            return true;
        }
        return false;
    }

    @Override
    public boolean isNotDone() {
        return !isDone();
    }

    @Override
    public boolean isDone() {
        return isFinalStatus() && !isError();
    }


    @Override
    public Self timeoutError(int seconds, String text) {
        if (DISABLE_TIMEOUT || isFinalStatus())
            return (Self) this;
        // setError is ignored if the future already finished; the listener below calls tc.done()
        // once any final state is reached.
        TimeoutChecker tc = TimeoutChecker.error(seconds, () -> {
            TimeoutException er = new TimeoutException(text);
            setError(er);
            return text;
        });
        addListener(c -> tc.done());
        return (Self) this;
    }

    @Override
    public Self timeout(int seconds, ARunnable task) {
        if (DISABLE_TIMEOUT || isFinalStatus())
            return (Self) this;
        TimeoutChecker tc = TimeoutChecker.error(seconds, () -> {
            // Skips the task if the future finished in the meantime.
            if (isFinalStatus())
                return "";
            try {
                task.run();
            } finally {
                // Placed in finally so the future fails with a TimeoutException even if the task
                // throws; it has no effect if the task completed the future itself.
                tryError(new TimeoutException("Future timeout after " + seconds + " seconds"));
            }
            return "";
        });
        addListener(c -> tc.done());
        return (Self) this;
    }

    @Override
    public Self timeoutMs(long ms, ARunnable task) {
        if (DISABLE_TIMEOUT || isFinalStatus())
            return RU.cast(this);
        TimeoutChecker tc = TimeoutChecker.errorMs(ms, () -> {
            if (isFinalStatus())
                return "";
            try {
                task.run();
            } finally {
                tryError(new TimeoutException("Future timeout after " + ms + " ms"));
            }
            return "";
        });
        addListener(c -> tc.done());
        return RU.cast(this);
    }


    @Override
    public Self timeoutMs(long ms, AConsumer<Self> task) {
        if (DISABLE_TIMEOUT || isFinalStatus())
            return RU.cast(this);
        TimeoutChecker tc = TimeoutChecker.errorMs(ms, () -> {
            if (isFinalStatus())
                return "";
            try {
                // The task receives this future, so it can complete it before the timeout error is
                // tried.
                task.accept(RU.cast(this));
            } finally {
                tryError(new TimeoutException("Future timeout after " + ms + " ms"));
            }
            return "";
        });
        addListener(c -> tc.done());
        return RU.cast(this);
    }


    @Override
    public boolean addListener(AConsumer<Self> l) {
        assert l != null;
        LNode logContext = null;
        while (true) {
            Task<Self> old = tasks;
            // Already drained: the listener runs now on this thread instead of being queued.
            if (old == NOP_TASK) {
                l.accept((Self) this);
                return false;
            }
            // The log context is captured once per call and restored around the listener when it
            // runs later.
            if (logContext == null)
                logContext = Log.of();
            // Retries if another thread pushed or drained the stack in between.
            if (TASKS.compareAndSet(this, old, new Task<>(l, old, logContext)))
                return true;
        }

    }


    private void pingListeners() {
        final Self self = (Self) this;
        while (true) {
            Task<Self> t = tasks;
            if (t == NOP_TASK)
                return;
            // The swap makes each stack run on one thread only, and later addListener calls run
            // directly.
            if (TASKS.compareAndSet(this, t, (Task<Self>) NOP_TASK)) {
                while (t != null) {
                    Log.push(t.logContext);
                    try {
                        t.task.accept(self);
                    } catch (Exception e) {
                        Log.error(e);
                    } finally {
                        Log.pop(t.logContext);
                    }
                    t = t.next;
                }
                return;
            }
        }
    }

    @Override
    public Self to(Executor executor, ARunnable t) {
        // On success t goes to the executor; on error it never runs.
        if (isDone()) {
            executor.execute(t);
            return (Self) this;
        }
        if (isFinalStatus())
            return (Self) this;
        // The check inside the listener filters out an error result.
        addListener(s -> {
            if (s.isDone())
                executor.execute(t);
        });
        return (Self) this;
    }


    @Override
    public Self to(ARunnable t) {
        if (isDone()) {
            // Runs on the calling thread when already done, otherwise on whichever thread
            // completes the future.
            t.run();
        } else
            addListener(s -> {
                if (s.isDone())
                    t.run();
            });
        return RU.cast(this);
    }


    @Override
    public Object getNowRaw() {
        return result;
    }

    @Override
    public boolean tryError(@NotNull Throwable error) {
        // Unlike error(), a null argument throws here instead of being stored as NULL, which would
        // count as done.
        Objects.requireNonNull(error);
        return updateStatus(error);
    }


    /**
     * Immutable stack node; next points to the listener that was added earlier.
     */
    protected static final class Task<Self> {
        public final AConsumer<Self> task;
        public final LNode logContext;
        public final Task<Self> next;

        public Task(AConsumer<Self> task, Task<Self> next, LNode logContext) {
            this.task = task;
            this.next = next;
            this.logContext = logContext;
        }


    }

}
