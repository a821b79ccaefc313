/*
 * Concrete value-less future: done is stored as the private DONE_VALUE marker and an error as a
 * Throwable, both through updateStatus. Each combinator creates a new future and fills it from
 * listeners. apply and the mapRFuture variants chain follow-up work, and to links two futures. any
 * takes the first input to reach a final state, and all waits for every input but fails on the
 * first error.
 */
package io.aether.utils.futures;

import io.aether.logger.Log;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplier;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

final class AFutureImpl
        extends AFutureBaseImpl<AFuture>
        implements AFuture {


    static final AFuture COMPLETED;
    /**
     * Unique marker stored as the result of a done future; its toString keeps the printed form
     * readable.
     */
    private static final Object DONE_VALUE = new Object() {
        @Override
        public String toString() {
            return "DONE";
        }
    };

    static {
        // Completed here, once, so COMPLETED is already final before any caller sees it.
        COMPLETED = new AFutureImpl();
        COMPLETED.updateStatus(DONE_VALUE);
    }

    AFutureImpl(Throwable e) {
        setError(e);
    }


    AFutureImpl() {
    }


    @Override
    public String toString() {
        // A done future prints AFuture(done:DONE), and an error prints the Throwable after
        // "error:".
        return "AFuture(" + (isDone() ? "done:" : isError() ? "error:" : "") + result + ")";
    }

    @Override
    public AFuture and(AFuture f) {
        // Delegates to all, so the pair fails on the first error.
        return all(this, f);
    }


    @Override
    public AFuture apply(ARunnable t) {
        final AFuture res = new AFutureImpl();
        to(() -> {
            try {
                // An exception from t is logged and res is still completed; res is completed only
                // through to(), so it stays pending if this future fails.
                t.run();
            } catch (Throwable e) {
                Log.error(e);
            }
            res.done();
        });
        return res;
    }

    @Override
    public void done() {
        // Strict variant: completing a second time throws IllegalStateException.
        if (!updateStatus(DONE_VALUE))
            throw new IllegalStateException();
    }

    @Override
    public boolean tryDone() {
        return updateStatus(DONE_VALUE);
    }


    @Override
    public <T> ARFuture<T> mapRFuture(ASupplier<T> t) {
        ARFuture<T> res = new ARFutureImpl<>();
        addListener(f -> {
            // t runs on the thread that completes this future.
            if (f.isDone())
                res.done(t.get());
            else if (f.isError())
                res.error(f.getError());
        });
        return res;
    }

    @Override
    public <T> ARFuture<T> mapRFutureWithDecomposite(ASupplier<ARFuture<T>> t) {
        ARFuture<T> res = ARFuture.make();
        // An error is passed on without running the supplier.
        addListener(f -> {
            if (f.isError()) {
                res.error(f.getError());
                return;
            }
            try {
                ARFuture<T> v = t.get();
                // A null inner future is treated as done with a null value.
                if (v == null)
                    res.done(null);
                else
                    v.to(res);
            } catch (Throwable e) {
                res.error(e);
            }

        });
        return res;
    }

    @Override
    @NotNull
    public AFuture to(@NotNull AFuture f) {
        // Each direction copies the raw result, so either done or an error travels both ways, and
        // updateStatus drops the second write.
        f.addListener(c -> updateStatus(c.getNowRaw()));
        addListener(c -> f.updateStatus(c.getNowRaw()));
        return this;
    }

    static AFuture run(Executor executor, AConsumer<AFuture> task) {
        AFuture f = new AFutureImpl();
        executor.execute(() -> {
            try {
                task.accept(f);
                // tryDone instead of done because the task may already have completed f itself.
                f.tryDone();
            } catch (Throwable e) {
                f.setError(e);
            }
        });
        return f;
    }

    static AFuture run(Executor executor, ARunnable task) {
        AFuture f = new AFutureImpl();
        executor.execute(() -> {
            try {
                // Skips the task only if f was already marked done before it started; an earlier
                // error does not skip it.
                if (!f.isDone())
                    task.run();
                f.tryDone();
            } catch (Throwable e) {
                f.setError(e);
            }
        });
        return f;
    }


    static AFuture any(Collection<AFuture> ff, AConsumer<AFuture> other) {
        // A single input is returned as is, not wrapped.
        if (ff.size() == 1)
            return ff.iterator().next();
        for (AFuture a : ff) {
            // An input that is already done wins at once, with no listeners added.
            if (a.isDone())
                return a;
        }
        AFutureImpl res = new AFutureImpl();
        for (AFuture a : ff)
            a.addListener(c -> {
                // The first input to reach any final state, done or error, sets res, and only that
                // winner passes the other inputs to other; the cast requires every input to be an
                // AFutureBaseImpl.
                if (!res.isDone() && c.isFinalStatus() && res.updateStatus(((AFutureBaseImpl<?>) c).result)) {
                    for (AFuture aa : ff) {
                        if (aa == c)
                            continue;
                        other.accept(aa);
                    }
                }
            });
        return res;
    }

    static AFuture all(AFuture... ff) {
        if (ff.length == 0)
            return AFuture.of();
        return all(ObjectList.of(ff).iterator());
    }

    static AFuture all(Collection<AFuture> ff) {
        if (ff.isEmpty())
            return AFuture.of();
        return all(ff.iterator());
    }

    static AFuture all(Iterator<AFuture> ff) {
        AFuture res = new AFutureImpl();
        // Drained into an array first so the loop below can walk the inputs and count them.
        AFuture[] futures = Flow.flow(ff).toArray(AFuture.class);
        if (futures.length == 0)
            return AFuture.of();
        // Starts at 1 as a guard so res cannot finish while listeners are still being added; with
        // two pending inputs it goes 1, 2, 3, then 2 after the loop, and reaches 0 when both
        // inputs are done.
        AtomicInteger counter = new AtomicInteger(1);
        AConsumer<AFuture> listener = t -> {
            if (res.isFinalStatus())
                return;
            if (t.isDone()) {
                if (counter.decrementAndGet() == 0)
                    res.done();
            } else if (t.isError()) {
                res.setError(t.getError());
            }
        };
        boolean allDone = true;
        for (AFuture aFuture : futures) {
            AFutureBaseImpl<?> implFuture = (AFutureBaseImpl<?>) aFuture;
            if (implFuture.isFinalStatus()) {
                // An input that has already failed decides the result at once; listeners added
                // earlier see res as final and return.
                if (implFuture.isError()) {
                    res.updateStatus(implFuture.getNowRaw());
                    return res;
                }
            } else {
                allDone = false;
                counter.incrementAndGet();
                aFuture.addListener(listener);
            }
        }
        // With allDone no listener was added; otherwise the guard is released, and tryDone is used
        // because a listener may already have failed res.
        if (allDone || counter.decrementAndGet() == 0)
            res.tryDone();
        return res;
    }

}
