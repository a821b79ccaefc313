package io.aether.utils.futures;

import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.A2Function;
import io.aether.utils.interfaces.A3Consumer;
import io.aether.utils.interfaces.A3Function;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.ACallable;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplier;
import io.aether.utils.tuples.Tuple2;
import io.aether.utils.tuples.Tuple3;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Asynchronous future result with a value. Unlike {@link AFuture} it holds a result of type T and can be set
 * only to one of the final states - Done with a value or Error.
 */
@SuppressWarnings("unused")
public interface ARFuture<T> extends AFutureBase<ARFuture<T>> {
    /**
     * Shared completed instances; never complete them again.
     */
    ARFuture<Boolean> TRUE = of(true);
    ARFuture<Boolean> FALSE = of(false);


    ARFutureWithFlag<T> toWithFlag();

    ARFuture<T> to2(Executor executor, AConsumer<T> task);

    /**
     * Set main result and complete future
     *
     * @param i future result
     */
    void done(T i);


    boolean tryDone(T i);

    /**
     * @return main result or block thread and wait until result will be set
     */
    T get();

    /**
     * @param timeout timeout in millis
     * @return main result or block thread and wait until result will be set or timeout occurred
     */
    T get(long timeout);


    T getNow();

    T getNowElse(T e);


    /**
     * @param l Listener
     * @return this
     */
    ARFuture<T> to(AConsumer<T> l);

    /**
     * @param logError Listener that executed also on error
     * @return this
     */
    ARFuture<T> to(AConsumer<T> accept, AConsumer<Throwable> logError);


    ARFuture<T> to(@NotNull AConsumer<T> accept, int milliseconds, ARunnable task);


    /**
     * Copy result from this to argument
     *
     * @param f Argument future, this future should be the type of {@link ARFuture}
     * @return this
     */
    ARFuture<T> to(@NotNull ARFuture<T> f);

    /**
     * Copy result from this to argument
     *
     * @param f Argument future, result of this future ignored and converted to {@link AFuture}
     * @return this
     */
    ARFuture<T> to(@NotNull AFuture f);


    AFuture toFuture();


    <T2> ARFuture<Tuple2<T, T2>> and(ARFuture<T2> f);


    @NotNull
    <E> ARFuture<E> map(@NotNull AFunction<T, E> t);

    @NotNull
    <E> ARFuture<E> mapWL(@NotNull AFunction<T, E> mapper);


    @NotNull
    <E> ARFuture<E> mapRFuture(@NotNull AFunction<T, ARFuture<E>> mapper);


    @NotNull
    AFuture mapFuture(@NotNull AFunction<T, AFuture> mapper);


    @NotNull
    AFuture mapToFuture(@NotNull AConsumer<T> t);

    ARFuture<T> apply(ARunnable t);

    ARFuture<T> apply(AConsumer<T> l);



    static <T> ARFuture<T> of(T t) {
        return ARFutureImpl.of(t);
    }

    static <T> ARFuture<T> ofThrow(Throwable e) {
        return ARFutureImpl.ofThrow(e);
    }

    static <T> ARFuture<T> run2(Executor ex, ACallable<ARFuture<T>> task) {
        return ARFutureImpl.run2(ex, task);
    }

    static <T> ARFuture<T> run(Executor ex, ACallable<T> task) {
        return ARFutureImpl.run(ex, task);
    }


    static <T> ARFuture<T> any(Collection<ARFuture<T>> ff) {
        return ARFutureImpl.any(ff);
    }

    @SafeVarargs
    static <T> ARFuture<T> any(ARFuture<T>... ff) {
        return ARFutureImpl.any(ff);
    }


    static <T> ARFuture<T[]> all(Flow<ARFuture<T>> ff) {
        return ARFutureImpl.all(ff);
    }


    @SafeVarargs
    static <T> ARFuture<T[]> all(ARFuture<T>... ff) {
        return ARFutureImpl.all(ff);
    }

    static <T1, T2> ARFuture<Tuple2<T1, T2>> all(ARFuture<T1> f1, ARFuture<T2> f2) {
        return ARFutureImpl.all(f1, f2);
    }

    static <T1, T2, T3> ARFuture<Tuple3<T1, T2, T3>> all(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3) {
        return ARFutureImpl.all(f1, f2, f3);
    }


    static <T> ARFuture<List<T>> all(@NotNull List<? extends ARFuture<T>> list) {
        return ARFutureImpl.all(list);
    }

    static <T1, T2> ARFuture<Tuple2<T1, T2>> all(ARFuture<T1> f1, ARFuture<T2> f2, ABiConsumer<T1, T2> task) {
        return ARFutureImpl.all(f1, f2, task);
    }

    static <T1, T2, T3> ARFuture<Tuple3<T1, T2, T3>> all(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3, A3Consumer<T1, T2, T3> task) {
        return ARFutureImpl.all(f1, f2, f3, task);
    }


    static <T1, T2, R> ARFuture<R> map(ARFuture<T1> f1, ARFuture<T2> f2, A2Function<T1, T2, R> task) {
        return ARFutureImpl.map(f1, f2, task);
    }


    static <T1, T2, T3, R> ARFuture<R> map(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3, A3Function<T1, T2, T3, R> task) {
        return ARFutureImpl.map(f1, f2, f3, task);
    }

    static <T> ARFuture<T> make() {
        return new ARFutureImpl<>();
    }


    static <T> ARFuture<T> doThrow(Throwable e) {
        ARFutureImpl<T> res = new ARFutureImpl<>();
        res.setError(e);
        return res;
    }


    /**
     * Fails with CancellationException, the same error that cancel() sets.
     */
    static <T> ARFuture<T> canceled() {
        return ofThrow(new CancellationException());
    }

    static <T> ARFuture<T> of(CompletableFuture<T> cFuture) {
        // A null argument is passed on as a null value rather than rejected.
        if (cFuture == null)
            return ARFutureImpl.of(null);
        if (cFuture.isDone()) {
            try {
                // getNow throws CompletionException for an exceptional result or
                // CancellationException if cancelled; the error future carries that exception, not
                // its cause.
                return of(cFuture.getNow(null));
            } catch (Exception e) {
                return ofThrow(e);
            }
        } else {
            ARFuture<T> res = make();
            // Runs on the thread that finishes cFuture, or on the caller if cFuture finished after
            // the isDone check.
            cFuture.whenComplete((value, throwable) -> {
                // The try variants leave an earlier completion of res as it is.
                if (throwable != null) res.tryError(throwable);
                else res.tryDone(value);
            });
            return res;
        }

    }


    ARFuture<T> orTimeout(int timeout, ASupplier<T> fallback);
}
