package io.aether.utils;

import io.aether.utils.interfaces.AConsumer;
import io.leangen.geantyref.GenericTypeReflector;

import java.lang.reflect.AnnotatedType;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Static runtime helpers: unchecked casts and rethrows, the clock, and one shared daemon scheduler.
 */
public final class RU {
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "aether-scheduler");
        t.setDaemon(true);
        return t;
    });

    private RU() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }

    /**
     * Rethrows e without wrapping checked exceptions; declared to return a value so callers can write
     * {@code return RU.error(e)}.
     */
    public static <T> T error(Throwable e) {
        throw RU.<RuntimeException>sneaky(e);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable e) throws E {
        throw (E) e;
    }

    public static <T> T errorUnsupported() {
        throw new UnsupportedOperationException();
    }

    public static long time() {
        return System.currentTimeMillis();
    }

    public static int timeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(long periodMs, Runnable task) {
        return scheduleAtFixedRate(periodMs, TimeUnit.MILLISECONDS, task);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(long period, TimeUnit unit, Runnable task) {
        return SCHEDULER.scheduleAtFixedRate(task, period, period, unit);
    }

    public static ScheduledFuture<?> schedule(long delayMs, Runnable task) {
        return SCHEDULER.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls the queue until it is empty, handing each element to the consumer.
     */
    public static <T> void readAll(Queue<T> queue, AConsumer<T> consumer) {
        T v;
        while ((v = queue.poll()) != null) {
            consumer.accept(v);
        }
    }

    /**
     * Cuts the stack trace to the frames below the last call into the given class.
     */
    public static <T extends Throwable> T filterFrontAndBackStackTrace(T e, Class<?> cls) {
        StackTraceElement[] st = e.getStackTrace();
        int from = 0;
        for (int i = 0; i < st.length; i++) {
            if (st[i].getClassName().startsWith(cls.getName())) {
                from = i + 1;
            }
        }
        if (from < st.length) {
            e.setStackTrace(Arrays.copyOfRange(st, from, st.length));
        }
        return e;
    }

    /**
     * The exact parameterization of the supertype inf as seen from type, or null when type does not
     * extend it.
     */
    public static CTypeI<Object> resolveExtend(CTypeI<Object> inf, CTypeI<?> type) {
        AnnotatedType r = GenericTypeReflector.getExactSuperType(type.toAnnotatedType(), inf.getRaw());
        return r == null ? null : CTypeI.of(r);
    }
}
