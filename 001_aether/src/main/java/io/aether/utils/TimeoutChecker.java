/*
 * Warns in the log when an operation outlasts a time limit. Each armed checker schedules one
 * delayed task on a shared single daemon thread. Calling done before the task fires cancels it;
 * otherwise the task logs the elapsed time, the limit and the message. next and resume re-arm the
 * same checker for another period.
 */
package io.aether.utils;

import io.aether.logger.Log;
import io.aether.utils.interfaces.ASupplier;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class TimeoutChecker {

    private final static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = new Thread(r);
            t.setName("Timeout checker");
            t.setDaemon(true);
            return t;
        }
    });

    private final long ms;
    private final Object message;

    private volatile long startTime;

    private volatile ScheduledFuture<?> scTask;
    private volatile boolean successful;

    private TimeoutChecker(int seconds, Object message) {
        // The long multiplier keeps large second counts from overflowing int; for example, 5
        // becomes 5000 ms.
        this(seconds * 1000L, message);
    }

    private TimeoutChecker(long ms, Object info) {
        this.ms = ms;
        assert info != null;
        this.message = info;
    }

    private TimeoutChecker addTask() {
        successful = false;
        startTime = RU.time();
        ScheduledFuture<?> scTask = service.schedule(() -> {
            // Covers the case where done ran too late to cancel the task before it started.
            if (successful) {
                return;
            }
            // A Supplier message is evaluated only when the warning fires, so building it costs
            // nothing when the operation succeeds.
            String msg = this.message instanceof Supplier ? String.valueOf(((Supplier<?>) message).get()) : String.valueOf(message);
            Log.warn("time $time > $limit: $msg", "time", RU.time() - startTime, "limit", ms, "msg", msg);
        }, ms, TimeUnit.MILLISECONDS);
        // Any earlier pending timer is cancelled so that one checker never has two warnings
        // queued.
        ScheduledFuture<?> t = this.scTask;
        if (t != null) {
            t.cancel(true);
        }
        this.scTask = scTask;
        return this;
    }

    public void done() {
        this.successful = true;
        ScheduledFuture<?> t = this.scTask;
        if (t != null) {
            t.cancel(true);
            this.scTask = null;
        }
    }

    public void next() {
        done();
        addTask();
    }

    public void resume() {
        // Unlike next it does not call done first, but addTask still replaces the old timer and
        // clears successful.
        addTask();
    }

    public static TimeoutChecker error5() {
        return error(5);
    }

    public static TimeoutChecker errorMs(long ms, ASupplier<Object> message) {
        return new TimeoutChecker(ms, message).addTask();
    }

    public static TimeoutChecker error(int seconds, ASupplier<Object> message) {
        return new TimeoutChecker(seconds, message).addTask();
    }

    public static TimeoutChecker error(int seconds, Object message) {
        return new TimeoutChecker(seconds, message).addTask();
    }

    public static TimeoutChecker error10() {
        return error(10);
    }

    public static TimeoutChecker error20() {
        return error(20);
    }

    public static TimeoutChecker error40() {
        return error(40);
    }

    public static TimeoutChecker error(int seconds) {
        return error(seconds, () -> "");
    }

    public static TimeoutChecker info(long timeout) {
        // This checker is not armed: nothing is scheduled until resume or next is called, and
        // timeout is in milliseconds.
        return new TimeoutChecker(timeout, "");
    }
}
