/*
 * Contract for one item moving through a stream: a payload, flags marking it as force, close or
 * request-data, and the enter, success and reject callbacks reported by the stages it passes.
 * Behaviour is added by wrapping: each default method returns a new proxy around this value rather
 * than changing it, so callers must keep using the returned object. The static factories wrap data
 * values in a timeout and hand out shared force and close markers.
 */
package io.aether.utils.streams;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.utils.RU;
import io.aether.utils.ToString;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public interface Value<T> extends ToString {

    /**
     * Global source of ids for rejections and requests; each incrementAndGet yields a number no
     * earlier caller received.
     */
    AtomicLong BLOCK_COUNTER = new AtomicLong();

    T data();

    default int priority() {
        return 0;
    }

    default boolean isForce() {
        return false;
    }

    default boolean isRequestData() {
        return false;
    }

    default long getRequestDataId() {
        return 0;
    }


    default boolean isClose() {
        return false;
    }

    void success(Object owner);

    void enter(Object owner);

    void reject(Object owner, long blockId);

    /**
     * Rejects with a fresh block id taken from BLOCK_COUNTER.
     */
    default void reject(Object owner) {
        reject(owner, BLOCK_COUNTER.incrementAndGet());
    }

    default Value<T> timeout(long time) {
        return new ValueProxyTimeout<>(this, time);
    }

    /**
     * Arms a timer that, after time, logs and hands task the owners this value has entered.
     * Reaching success or rejection first cancels the timer without interrupting it. Cancellation
     * happens only through the returned wrapper, so that wrapper is the one to pass on.
     */
    default Value<T> timeout(long time, AConsumer<ConcurrentLinkedQueue<Object>> task) {
        ConcurrentLinkedQueue<Object> lastEnter = new ConcurrentLinkedQueue<>();
        Value<T> self = this;
        final ScheduledFuture<?> sch = RU.schedule(time, () -> {
            Log.warn("timeout value completed [$enter]",
                    "enter", lastEnter, "value", self);
            task.accept(lastEnter);
        });
        var res = self.onReject((o, id) -> sch.cancel(false))
                .onEnter(lastEnter::add)
                .onSuccess((o) -> sch.cancel(false));
        return res;
    }

    default Value<T> onEnter(AConsumer<Object> f) {
        Value<T> self = this;
        return new ValueOnEnter<>(self, f);
    }

    default <T2> Value<T2> map2(T2 val) {
        Value<T> self = this;
        return new ValueMap2<>(self, val);
    }

    default <T2> Value<T2> map(AFunction<T, T2> mapper) {
        Value<T> self = this;
        return new ValueMap<>(self, mapper);
    }

    default Value<T> linkOnRejectExclusive(ValueExclusiveOnReject.Listener task) {
        Value<T> self = this;
        return new ValueExclusiveOnReject<T>(self, task);
    }

    /**
     * Captures the log context when wrapping and pushes it around the listener, so the listener
     * logs in that context on whatever thread rejects; the pop runs even if the listener throws.
     */
    default Value<T> onReject(ValueOnReject.Listener task) {
        Value<T> self = this;
        LNode l = Log.get();
        return new ValueOnReject<T>(self, (o, id) -> {
            Log.push(l);
            try {
                task.accept(o, id);
            } finally {
                Log.pop(l);
            }
        });
    }

    default Value<T> onSuccess(AConsumer<Object> task) {
        Value<T> self = this;
        return new ValueOnDrop<T>(self, Log.wrap(task));
    }

    boolean isData();

    /**
     * Returns this when already forced, avoiding another wrapper layer; withClose and notClose do
     * the same for their flags.
     */
    default Value<T> withForce() {
        if (isForce()) return this;
        Value<T> self = this;
        return new ValueWithForce<>(self);
    }

    default Value<T> withClose() {
        if (isClose()) return this;
        Value<T> self = this;
        return new ValueWithClose<>(self);
    }

    default Value<T> notClose() {
        if (!isClose()) return this;
        Value<T> self = this;
        return new ValueNotClose<T>(self);
    }

    @NotNull
    default Value<T> addRequest() {
        Value<T> self = this;
        return new ValueAddRequest<>(self);
    }

    /**
     * True only for a bare request with no payload, no close and no force. Example: a
     * data-carrying value given addRequest() is a request but not a bare one.
     */
    default boolean isOnlyRequestData() {
        return isRequestData() && !isData() && !isClose() && !isForce();
    }

    /**
     * Completes res before passing success on, and cancels it before passing on either form of
     * rejection.
     */
    default Value<T> linkFuture(AFuture res) {
        return new ValueProxy<T>(this) {
            @Override
            public void success(Object owner) {
                res.done();
                super.success(owner);
            }

            @Override
            public void reject(Object owner) {
                res.cancel();
                super.reject(owner);
            }

            @Override
            public void reject(Object owner, long blockId) {
                res.cancel();
                super.reject(owner, blockId);
            }
        };
    }

    //**********IMPL*************

    Value<?> FORCE_INSTANCE = new ValueForce();
    /**
     * Single shared close marker, alongside FORCE_INSTANCE above. Both have no payload and
     * callbacks that do nothing, so one instance serves every use.
     */
    Value<?> CLOSE_INSTANCE = new ValueClose();


    /**
     * Every data factory wraps its value in timeout(TIMEOUT); ofForce(), ofRequest and ofClose do
     * not.
     */
    static <T> Value<T> of(T data, boolean force, Collection<Value<?>> subValues) {
        return new ValueWithSubValues<>(data, force, subValues).timeout(TIMEOUT);
    }

    static <T> Value<T> of(T data) {
        return new ValueOfData<>(data).timeout(TIMEOUT);
    }

    static <T> Value<T> ofForce(T data) {
        return new ValueOfForce<>(data).timeout(TIMEOUT);
    }

    static <T> Value<T> of(T data, AConsumer<Object> onDrop) {
        return new ValueOfOnDrop<>(data, onDrop).timeout(TIMEOUT);
    }

    static <T> Value<T> of(T data, boolean force, AConsumer<Object> onDrop) {
        return new ValueOfDataForceOnDrop<>(data,onDrop,force).timeout(TIMEOUT);
    }

    static <T> Value<T> ofForce(T data, AConsumer<Object> onDrop) {
        return new ValueOfForceOnDrop<>(data, onDrop).timeout(TIMEOUT);
    }

    @SuppressWarnings("unchecked")
    static <K> Value<K> ofForce() {
        return (Value<K>) RU.cast(FORCE_INSTANCE);
    }

    @NotNull
    static <T> Value<T> ofRequest() {
        // Each call draws a new request id from BLOCK_COUNTER.
        return ofRequest(BLOCK_COUNTER.incrementAndGet());
    }

    @NotNull
    static <T> Value<T> ofRequest(long id) {
        return new ValueOfRequest<>(id);
    }

    @SuppressWarnings("unchecked")
    static <T> Value<T> ofClose() {
        return (Value<T>) RU.cast(CLOSE_INSTANCE);
    }


    /**
     * Delay every data factory passes to timeout.
     */
    long TIMEOUT = 800_000L;
}
