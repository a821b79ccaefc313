/*
 * Implements a future that carries a value, on top of a base class that holds a result slot and
 * listeners. A value enters through done, tryDone or updateStatus, and the readers here turn the
 * NULL marker back into null. Consumers and mapping methods either act at once when the future is
 * already done, or register a listener with addListener. Derived futures are completed from that
 * listener, and errors are passed on to them. Static helpers build completed or failed futures,
 * run tasks on an executor, and combine futures: any takes the first to finish, and all gathers
 * the values into an array, list or tuple.
 */
package io.aether.utils.futures;

import io.aether.logger.Log;
import io.aether.utils.AString;
import io.aether.utils.RU;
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

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

class ARFutureImpl<T> extends AFutureBaseImpl<ARFuture<T>> implements ARFuture<T> {
    /**
     * Shared already-completed futures that of returns for Boolean values, so no new future is
     * allocated for them.
     */
    final static ARFuture<Boolean> TRUE = new ARFutureImpl<>(true);
    final static ARFuture<Boolean> FALSE = new ARFutureImpl<>(false);

    /**
     * Pending future with no result; it is completed later by done, tryDone, error or
     * updateStatus.
     */
    ARFutureImpl() {
    }

    /**
     * Volatile element access on Object arrays; the all combinators use it for slot writes made
     * from different listener threads into one shared array.
     */
    private static final VarHandle AA = MethodHandles.arrayElementVarHandle(Object[].class);

    /**
     * Builds an already-completed future; tasks gets the shared NOP_TASK rather than a listener
     * list.
     */
    ARFutureImpl(T text) {
        // a null value is stored as the NULL marker
        this.result = text == null ? NULL : text;
        this.tasks = RU.cast(NOP_TASK);
    }

    @Override
    public ARFuture<T> to(@NotNull AConsumer<T> task, int timeout, ARunnable onTimeout) {
        to(task);
        return timeout(timeout, onTimeout);
    }

    @Override
    public ARFutureWithFlag<T> toWithFlag() {
        ARFutureWithFlag<T> res = new ARFutureWithFlag<>();
        to(res);
        return res;
    }


    @Override
    public ARFuture<T> to2(Executor executor, AConsumer<T> consumer) {
        return to(v -> executor.execute(() -> consumer.accept(v)));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("ARFuture(");
        if (isDone())
            sb.add("done:");
        else if (isError())
            sb.add("error:");
        sb.add(result);
        sb.add(")");
        return sb;
    }

    @Override
    public <T2> ARFuture<Tuple2<T, T2>> and(ARFuture<T2> f) {
        return ARFuture.all(this, f);
    }

    @Override
    public ARFuture<T> to(AConsumer<T> onDone,
                          AConsumer<Throwable> onError) {
        this.to(onDone);
        this.onError(onError);
        return this;
    }

    @Override
    public ARFuture<T> to(AConsumer<T> onDone) {
        assert onDone != null;
        if (isDone()) {
            var r = result;
            if (r == NULL)
                r = null;
            //noinspection unchecked
            onDone.accept((T) r);
            return this;
        }
        addListener(f -> {
            if (f.isDone()) {
                var r = result;
                if (r == NULL)
                    r = null;
                //noinspection unchecked
                onDone.accept((T) r);
                return;
            }
        });
        return this;
    }

    @Override
    public void done(T value) {
        if (!updateStatus(value))
            throw new IllegalStateException();
    }

    @Override
    public boolean tryDone(T value) {
        return updateStatus(value);
    }

    @Override
    public T get() {
        super.waitSuccessful();
        var r = result;
        if (r == NULL)
            r = null;
        if (isError())
            RU.error((Throwable) r);
        //noinspection unchecked
        return (T) r;
    }

    /**
     * Widens to long; getSeconds multiplies in long arithmetic, e.g. 5 becomes 5000 ms, so large
     * second counts do not overflow int.
     */
    public T get(int millis) {
        return get(((long) millis));
    }

    public T getSeconds(int seconds) {
        return get(1000L * seconds);
    }


    @Override
    public T get(long millis) {
        // A false return from the timed wait means no completion in time; the TimeoutException has
        // its stack trace trimmed around ARFuture before it is thrown.
        if (!super.waitSuccessful(millis))
            RU.error(RU.filterFrontAndBackStackTrace(new TimeoutException(), ARFuture.class));
        var r = result;
        if (r == NULL)
            r = null;
        if (isError())
            RU.error((Throwable) r);
        //noinspection unchecked
        return (T) r;
    }

    @Override
    public T getNow() {
        return getNowElse(null);
    }

    @Override
    public T getNowElse(T elseValue) {
        if (isDone()) {
            var r = result;
            if (r == NULL)
                r = null;
            //noinspection unchecked
            return (T) r;
        }
        return elseValue;
    }

    @Override
    public @NotNull AFuture mapToFuture(@NotNull AConsumer<T> f) {
        return map(v -> {
            f.accept(v);
            return null;
        }).toFuture();
    }

    @Override
    public @NotNull <E> ARFuture<E> mapRFuture(@NotNull AFunction<T, ARFuture<E>> f) {
        if (isDone())
            return f.apply(getNow());
        ARFuture<E> res = new ARFutureImpl<>();
        addListener(c -> {
            if (c.isDone()) {
                try {
                    var r = c.getNowRaw();
                    if (r == NULL)
                        r = null;
                    //noinspection unchecked
                    f.apply((T) r).to(res);
                } catch (Throwable e) {
                    res.error(e);
                }
                return;
            }
            if (c.isError()) {
                res.error(c.getError());
                return;
            }
        });
        return res;
    }

    @Override
    public @NotNull AFuture mapFuture(@NotNull AFunction<T, AFuture> f) {
        if (isDone())
            return f.apply(getNow());
        AFuture res = new AFutureImpl();
        addListener(c -> {
            if (c.isDone()) {
                try {
                    var r = c.getNowRaw();
                    if (r == NULL)
                        r = null;
                    //noinspection unchecked
                    f.apply((T) r).to(res);
                } catch (Throwable e) {
                    res.error(e);
                }
                return;
            }
            if (c.isError()) {
                res.error(c.getError());
                return;
            }
        });
        return res;
    }

    @Override
    public @NotNull <E> ARFuture<E> mapWL(@NotNull AFunction<T, E> f) {
        return map(Log.wrap(f));
    }

    @Override
    public @NotNull <E> ARFuture<E> map(@NotNull AFunction<T, E> f) {
        ARFuture<E> res = new ARFutureImpl<>();
        addListener(c -> {
            if (c.isDone()) {
                try {
                    var r = c.getNowRaw();
                    if (r == NULL)
                        r = null;
                    //noinspection unchecked
                    res.tryDone(f.apply((T) r));
                } catch (Throwable e) {
                    res.error(e);
                }
                return;
            }
            if (c.isError()) {
                res.error(c.getError());
                return;
            }
        });
        return res;
    }

    @Override
    public ARFuture<T> apply(ARunnable c) {
        return apply(v -> c.run());
    }

    @Override
    public ARFuture<T> apply(AConsumer<T> c) {
        var res = new ARFutureImpl<T>();
        this.to(d -> {
            c.accept(d);
            res.done(d);
        });
        return res;
    }

    @Override
    public ARFuture<T> orTimeout(int seconds, ASupplier<T> o) {
        var self = this;
        this.timeout(seconds, () -> self.tryDone(o.get()));
        return this;
    }

    @Override
    public ARFuture<T> to(@NotNull ARFuture<T> f) {
        addListener(c -> f.updateStatus(getNowRaw()));
        return this;
    }

    @Override
    public ARFuture<T> to(@NotNull AFuture f) {
        addListener(c -> {
            if (c.isDone()) {
                f.tryDone();
                return;
            }
            if (c.isError()) {
                f.tryError(c.getError());
                return;
            }
        });
        return this;
    }

    @Override
    public AFuture toFuture() {
        AFuture res = new AFutureImpl();
        this.to(res);
        return res;
    }






    /**
     * A Boolean is mapped to the shared TRUE or FALSE, e.g. of(true) returns TRUE; null goes
     * through the constructor and is stored as NULL.
     */
    static <T> ARFuture<T> of(T value) {
        if (value instanceof Boolean) {
            //noinspection unchecked,ConstantConditions
            return (ARFuture<T>) (((boolean) value) ? TRUE : FALSE);
        }
        return new ARFutureImpl<>(value);
    }

    static <T> ARFuture<T> ofThrow(Throwable throwable) {
        ARFuture<T> res = new ARFutureImpl<>();
        res.error(throwable);
        return res;
    }

    /**
     * The task yields a future whose outcome is forwarded to f; a throw from call fails f.
     */
    static <T> ARFuture<T> run2(Executor executor, ACallable<ARFuture<T>> task) {
        ARFuture<T> f = new ARFutureImpl<>();
        executor.execute(() -> {
            try {
                final var res = task.call();
                res.to(f);
            } catch (Throwable e) {
                f.error(e);
            }
        });
        return f;
    }

    /**
     * The value returned by the task completes f through tryDone; a throw fails f.
     */
    static <T> ARFuture<T> run(Executor executor, ACallable<T> task) {
        ARFuture<T> f = new ARFutureImpl<>();
        executor.execute(() -> {
            try {
                final var res = task.call();
                f.tryDone(res);
            } catch (Throwable e) {
                f.error(e);
            }
        });
        return f;
    }


    @SafeVarargs
    static <T> ARFuture<T> any(ARFuture<T>... ff) {
        if (ff.length == 0)
            return new ARFutureImpl<>();
        if (ff.length == 1)
            return ff[0];
        for (var a : ff)
            if (a.isDone())
                return a;
        ARFuture<T> res = new ARFutureImpl<>();
        AtomicBoolean completed = new AtomicBoolean(false);
        for (var a : ff) {
            a.addListener(c -> {
                if (completed.compareAndSet(false, true))
                    res.updateStatus(c.getNowRaw());
            });
        }
        return res;
    }

    /**
     * Same logic as the varargs form, applied to a collection.
     */
    static <T> ARFuture<T> any(Collection<ARFuture<T>> ff) {
        if (ff.isEmpty())
            return new ARFutureImpl<>();
        if (ff.size() == 1)
            return ff.iterator().next();
        for (var a : ff)
            if (a.isDone())
                return a;
        ARFuture<T> res = new ARFutureImpl<>();
        AtomicBoolean completed = new AtomicBoolean(false);
        for (var a : ff) {
            a.addListener(c -> {
                if (completed.compareAndSet(false, true))
                    res.updateStatus(c.getNowRaw());
            });
        }
        return res;
    }

    /**
     * Like any, but every future other than the winner is handed to other. For example, with three
     * futures where the second finishes first, other gets the first and the third. With a single
     * future, other gets it once that future's listener fires.
     */
    static <T> ARFuture<T> any(Collection<ARFuture<T>> ff, AConsumer<ARFuture<T>> other) {
        if (ff.isEmpty())
            return new ARFutureImpl<>();
        if (ff.size() == 1) {
            ARFuture<T> single = ff.iterator().next();
            if (single.isFinalStatus()) {
                other.accept(single);
            } else {
                single.addListener(f -> {
                    other.accept(single);
                });
            }
            return single;
        }
        for (var a : ff) {
            if (a.isDone()) {
                for (var a2 : ff) {
                    if (a2 == a) continue;
                    other.accept(a2);
                }
                return a;
            }
        }
        ARFuture<T> res = new ARFutureImpl<>();
        AtomicBoolean completed = new AtomicBoolean(false);
        for (var a : ff) {
            a.addListener(c -> {
                if (completed.compareAndSet(false, true)) {
                    res.updateStatus(c.getNowRaw());
                    for (var a2 : ff) {
                        if (a2 == a) continue;
                        other.accept(a2);
                    }
                }
            });
        }
        return res;
    }

    /**
     * Copies the flow into an array and delegates to the varargs form.
     */
    static <T> ARFuture<T[]> all(Flow<ARFuture<T>> ff) {
        //noinspection unchecked
        return all((ARFuture<T>[]) RU.cast(ff.toArray()));
    }

    @SafeVarargs
    static <T> ARFuture<T[]> all(ARFuture<T>... ff) {
        if (ff.length == 0)
            return ARFuture.of((T[]) new Object[0]);
        if (ff.length == 1)
            return ff[0].map(v -> RU.cast(new Object[]{v}));
        var ar0 = new Object[ff.length];
        // The same array viewed as T[] through an unchecked cast; its runtime type stays Object[].
        var ar = (T[]) ar0;
        ARFuture<T[]> res = new ARFutureImpl<>();
        AtomicInteger counter = new AtomicInteger(ff.length);
        for (int i = 0; i < ff.length; i++) {
            int index = i;
            ff[i].addListener(c -> {
                if (res.isFinalStatus()) return;
                if (c.isDone()) {
                    AA.setVolatile(ar0, index, c.getNow());
                } else if (c.isError()) {
                    res.error(c.getError());
                    return;
                }
                if (counter.decrementAndGet() == 0) {
                    res.done(ar);
                }
            });
        }
        return res;
    }

    static <T> ARFuture<T[]> all(Collection<ARFuture<T>> ff) {
        // The collection is copied to an array first, so its indices fix the order of values in
        // the result.
        var aa = Flow.flow(ff).toArray(ARFuture.class);
        if (aa.length == 0)
            return ARFuture.of((T[]) new Object[0]);
        if (aa.length == 1)
            return aa[0].map(v -> RU.cast(new Object[]{v}));
        var ar0 = new Object[aa.length];
        var ar  = (T[]) ar0;
        var res = new ARFutureImpl<T[]>();
        var counter = new AtomicInteger(aa.length);
        int i=0;
        for (var e : aa) {
            int finalI = i;
            e.addListener(c -> {
                if (res.isFinalStatus()) return;
                if (c.isDone()) {
                    //noinspection unchecked
                    AA.setVolatile(ar0, finalI, c.getNow());
                } else if (c.isError()) {
                    res.error(c.getError());
                    return;
                }
                if (counter.decrementAndGet() == 0) {
                    res.done(ar);
                }
            });
            i++;
        }
        // Once res is done, a consumer throws IllegalStateException if any slot is null.
        res.to(v -> {
            for (var e : v) {
                if (e == null)
                    throw new IllegalStateException("Null element in array");
            }
        });
        return res;
    }


    static <T> ARFuture<List<T>> all(final @NotNull List<? extends ARFuture<T>> list) {
        if (list.isEmpty())
            return ARFuture.of(List.of());
        if (list.size() == 1)
            return list.get(0).map(List::of);
        // Arrays.asList gives a fixed-size view backed by array, so values written to array show
        // through resultList.
        var array = new Object[list.size()];
        @SuppressWarnings("unchecked")
        var resultList = (List<T>) Arrays.asList(array);
        ARFuture<List<T>> res = new ARFutureImpl<>();
        AtomicInteger counter = new AtomicInteger(list.size());
        for (int i = 0; i < list.size(); i++) {
            int index = i;
            list.get(i).addListener(c -> {
                if (res.isFinalStatus()) return;
                if (c.isDone()) {
                    //noinspection unchecked
                    array[index] = c.getNow();
                } else if (c.isError()) {
                    res.error(c.getError());
                    return;
                }
                if (counter.decrementAndGet() == 0) {
                    res.done(resultList);
                }
            });
        }
        return res;
    }


    /**
     * Each listener decrements before storing its value; the one that sees 0 builds the tuple from
     * both slots. An error from either input fails res.
     */
    static <T1, T2> ARFuture<Tuple2<T1, T2>> all(ARFuture<T1> f1, ARFuture<T2> f2) {
        Object[] ar = new Object[2];
        ARFuture<Tuple2<T1, T2>> res = new ARFutureImpl<>();
        AtomicInteger counter = new AtomicInteger(2);
        f1.addListener(c -> {
            if (res.isFinalStatus()) return;
            var cc = counter.decrementAndGet();
            if (c.isDone()) {
                //noinspection unchecked
                AA.setVolatile(ar, 0, c.getNow());
            } else if (c.isError()) {
                res.error(c.getError());
                return;
            }
            if (cc == 0) {
                res.done(new Tuple2<>(RU.cast(ar[0]), RU.cast(ar[1])));
            }

        });
        f2.addListener(c -> {
            if (res.isFinalStatus()) return;
            var cc = counter.decrementAndGet();
            if (c.isDone()) {
                //noinspection unchecked
                AA.setVolatile(ar, 1, c.getNow());
            } else if (c.isError()) {
                res.error(c.getError());
                return;
            }
            if (cc == 0) {
                res.done(new Tuple2<>(RU.cast(ar[0]), RU.cast(ar[1])));
            }
        });
        return res;
    }

    /**
     * Three-input version of the tuple combinator, with the same counting and error handling.
     */
    static <T1, T2, T3> ARFuture<Tuple3<T1, T2, T3>> all(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3) {
        Object[] ar = new Object[3];
        ARFuture<Tuple3<T1, T2, T3>> res = new ARFutureImpl<>();
        AtomicInteger counter = new AtomicInteger(3);
        f1.addListener(c -> {
            if (res.isFinalStatus()) return;
            var cc = counter.decrementAndGet();
            if (c.isDone()) {
                //noinspection unchecked
                AA.setVolatile(ar, 0, c.getNow());
            } else if (c.isError()) {
                res.error(c.getError());
                return;
            }
            if (cc == 0) {
                res.done(new Tuple3<>(RU.cast(ar[0]), RU.cast(ar[1]), RU.cast(ar[2])));
            }
        });
        f2.addListener(c -> {
            if (res.isFinalStatus()) return;
            var cc = counter.decrementAndGet();
            if (c.isDone()) {
                //noinspection unchecked
                AA.setVolatile(ar, 1, c.getNow());
            } else if (c.isError()) {
                res.error(c.getError());
                return;
            }
            if (cc == 0) {
                res.done(new Tuple3<>(RU.cast(ar[0]), RU.cast(ar[1]), RU.cast(ar[2])));
            }
        });
        f3.addListener(c -> {
            if (res.isFinalStatus()) return;
            var cc = counter.decrementAndGet();
            if (c.isDone()) {
                //noinspection unchecked
                AA.setVolatile(ar, 2, c.getNow());
            } else if (c.isError()) {
                res.error(c.getError());
                return;
            }
            if (cc == 0) {
                res.done(new Tuple3<>(RU.cast(ar[0]), RU.cast(ar[1]), RU.cast(ar[2])));
            }
        });
        return res;
    }

    static <T1, T2> ARFuture<Tuple2<T1, T2>> all(ARFuture<T1> f1, ARFuture<T2> f2, ABiConsumer<T1, T2> task) {
        // Runs task with the two unpacked values and returns the tuple future.
        return all(f1, f2).to(vv -> task.accept(vv.val1(), vv.val2()));
    }

    static <T1, T2, T3> ARFuture<Tuple3<T1, T2, T3>> all(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3, A3Consumer<T1, T2, T3> task) {
        return all(f1, f2, f3).to(vv -> task.accept(vv.val1(), vv.val2(), vv.val3()));
    }

    /**
     * Maps the combined tuple through task, so a failure of either input or a throw from task
     * fails the result.
     */
    static <T1, T2, R> ARFuture<R> map(ARFuture<T1> f1, ARFuture<T2> f2, A2Function<T1, T2, R> task) {
        return all(f1, f2).map(vv -> task.apply(vv.val1(), vv.val2()));
    }

    static <T1, T2, T3, R> ARFuture<R> map(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3, A3Function<T1, T2, T3, R> task) {
        return all(f1, f2, f3).map(vv -> task.apply(vv.val1(), vv.val2(), vv.val3()));
    }

}
