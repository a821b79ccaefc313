/*
 * Wraps a one-shot task that either runs with a value or is cancelled, never both. accept2 and
 * cancel both flip the flag by compare-and-set, so only the first call across all threads does
 * anything and later calls are ignored. The logging context captured at construction is pushed
 * around the task so that its log output belongs to the creator.
 */
package io.aether.utils;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.utils.interfaces.AConsumer;

import java.lang.invoke.VarHandle;

public abstract class TaskConsumer<T> implements AConsumer<T> {

    private final static VarHandle OFFSET_FLAG = CTypeI.of(TaskConsumer.class).getFieldVarHandle("flag");

    private final LNode logContext;

    private volatile boolean flag;

    public TaskConsumer() {
        logContext = Log.of();
    }

    @Override
    public void accept(T t) {
        accept2(t);
    }

    public boolean isExecuted() {
        // Becomes true as soon as a run or a cancel has started, not only after it completes.
        return flag;
    }

    @Override
    public final void accept2(T v) {
        if ((boolean) OFFSET_FLAG.compareAndSet(this, false, true)) {
            Log.push(logContext);
            try {
                runTask(v);
            } catch (Throwable e) {
                RU.error(e);
            } finally {
                Log.pop(logContext);
            }
        }
    }

    public final void cancel() {
        if ((boolean) OFFSET_FLAG.compareAndSet(this, false, true)) {
            Log.push(logContext);
            try {
                cancelTask();
            } catch (Throwable e) {
                RU.error(e);
            } finally {
                Log.pop(logContext);
            }
        }
    }

    protected abstract void runTask(T t);

    protected void cancelTask() {

    }
}
