/*
 * Declares the value-less future, whose completion is either a done marker or an error, and its
 * static factories, which hand out AFutureImpl instances. of() and completed() return one shared,
 * already-done instance, while make() and of(Throwable) create fresh ones. run submits a task to
 * an executor and completes the returned future when the task returns or throws. any and all merge
 * several futures into one.
 */
package io.aether.utils.futures;

import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplier;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Asynchronous future result. Similar to {@link ARFuture} but doesn't have inner data and can be set only to
 * one of the final states - Done or Error.
 */
@SuppressWarnings("unused")
public interface AFuture extends AFutureBase<AFuture> {


    /**
     * Moves to the done state; the implementation throws IllegalStateException if a final state
     * was already set.
     */
    void done();

    /**
     * Same as done(), but returns false instead of throwing when the future is already final.
     */
    boolean tryDone();


    AFuture and(AFuture f);


    AFuture apply(ARunnable t);

    <T> ARFuture<T> mapRFuture(ASupplier<T> t);

    <T> ARFuture<T> mapRFutureWithDecomposite(ASupplier<ARFuture<T>> t);

    /**
     * Links both ways: whichever future finishes first copies its raw result into the other, and
     * the later write is ignored.
     */
    AFuture to(@NotNull AFuture f);

    static AFuture of() {
        // Shared singleton that is already done, so calling done() on it throws and callers must
        // not rely on a distinct instance.
        return AFutureImpl.COMPLETED;
    }

    static AFuture make() {
        return new AFutureImpl();
    }


    static AFuture of(Throwable e) {
        return new AFutureImpl(e);
    }


    static AFuture run(Executor ex, AConsumer<AFuture> task) {
        return AFutureImpl.run(ex, task);
    }

    static AFuture run(Executor ex, ARunnable task) {
        return AFutureImpl.run(ex, task);
    }

    static AFuture any(Iterable<AFuture> ff) {
        // Copied into an immutable list so the collection overload can check its size and iterate
        // more than once.
        return any(Flow.flow(ff).toImmutableList());
    }

    static AFuture any(Collection<AFuture> ff) {
        // The empty consumer leaves the losing futures untouched once one of them finishes.
        return AFutureImpl.any(ff, a -> {
        });
    }

    static AFuture all(AFuture... ff) {
        return AFutureImpl.all(ff);
    }

    static AFuture all(Iterator<AFuture> ff) {
        return AFutureImpl.all(ff);
    }

    static AFuture all(Collection<AFuture> ff) {
        return AFutureImpl.all(ff);
    }

    /**
     * A new future already cancelled, failed with the CancellationException cancel() sets.
     */
    static AFuture canceled() {
        return of(new CancellationException());
    }

    static AFuture completed() {
        return AFutureImpl.COMPLETED;
    }

    static AFuture doThrow(Throwable e) {
        return new AFutureImpl(e);
    }

    default boolean waitDoneSeconds(long timeout) {
        // Seconds become milliseconds; true means a final state was reached, which includes an
        // error, not only success.
        return waitSuccessful(TimeUnit.SECONDS.toMillis(timeout));
    }

}
