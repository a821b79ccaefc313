/*
 * Generic contract shared by both kinds of future, where Self is the concrete type so chained
 * calls keep it. A future holds one raw result that updateStatus sets once, and listeners added
 * through addListener fire when that final state is reached. Errors, cancellation, onCancel and
 * the timeout helpers are all built on these two operations. Cancellation is just an error holding
 * a CancellationException, so a cancelled future is final and in error.
 */
package io.aether.utils.futures;

import io.aether.utils.RU;
import io.aether.utils.ToString;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public interface AFutureBase<Self extends AFutureBase<Self>> extends ToString {

    /**
     * Sets the raw final value only once, and later calls return false; a Throwable value marks an
     * error.
     */
    boolean updateStatus(Object value);

    Self onError(AConsumer<Throwable> l);

    Self onError(AFuture l);

    Self onError(ARFuture<?> l);


    void waitSuccessful();

    /**
     * The timeout is in milliseconds; returns false if it runs out first.
     */
    boolean waitSuccessful(long timeout);

    boolean isFinalStatus();

    boolean isError();

    Self error(Throwable e);

    Throwable getError();

    void setError(Throwable e);

    boolean isNotDone();

    boolean isDone();


    Self timeoutError(int seconds, String text);

    Self timeout(int seconds, ARunnable task);


    Self timeoutMs(long timeoutMs, ARunnable task);
    Self timeoutMs(long timeoutMs, AConsumer<Self> task);

    /**
     * True when the listener was queued; false when the future was already final and the listener
     * ran at once on the caller's thread.
     */
    boolean addListener(AConsumer<Self> listener);


    default Self addListener2(AConsumer<Self> l) {
        addListener(l);
        return RU.cast(this);
    }


    Self to(Executor executor, ARunnable t);

    default Self to(ARunnable t, AConsumer<Throwable> e) {
        // t fires only on success and e only on error, so once final exactly one of them runs.
        to(t);
        onError(e);
        return RU.cast(this);
    }

    Self to(ARunnable t);


    Object getNowRaw();


    boolean tryError(@NotNull Throwable error);


    default void cancel() {
        // error() ignores the call on a future that is already final, so cancelling a finished
        // future has no effect.
        error(new CancellationException());
    }

    /**
     * Cancels with the same error as cancel(); false when a final state was already set.
     */
    default boolean tryCancel() {
        return tryError(new CancellationException());
    }

    default boolean isCanceled() {
        // Any other error type leaves this false even though isError() is true.
        return isError() && getError() instanceof CancellationException;
    }

    /**
     * t runs when this future is cancelled, not on other errors.
     */
    default Self onCancel(ARunnable t) {
        return onError(e -> {
            if (e instanceof CancellationException) t.run();
        });
    }

}
