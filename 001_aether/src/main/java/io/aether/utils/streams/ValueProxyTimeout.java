/*
 * Schedules a warning log as soon as the wrapper is built. Success or reject cancels the schedule,
 * so the warning fires only if neither arrives within time.
 */
package io.aether.utils.streams;

import io.aether.logger.Log;
import io.aether.utils.RU;

import java.util.concurrent.ScheduledFuture;

/**
 * Warns when the wrapped value is neither succeeded nor rejected within time ms.
 */
public class ValueProxyTimeout<T> extends ValueProxy<T> {
    private final ScheduledFuture<?> sch;

    public ValueProxyTimeout(Value<T> self, long time) {
        super(self);
        sch = RU.schedule(time, () -> Log.warn("timeout value [$value]", "value", self));
    }

    @Override
    public void success(Object owner) {
        // cancel(false) does not interrupt a warning that has already started; it only stops one
        // still pending.
        sch.cancel(false);
        self.success(owner);
    }

    @Override
    public void reject(Object owner, long blockId) {
        sch.cancel(false);
        self.reject(owner, blockId);
    }
}
