/*
 * Holds a latest value that starts unset (null) and notifies listeners through eventConsumer
 * whenever a new value is stored. Writers call set or accept2. Readers either poll getNow and
 * isDone or subscribe with add, once or map, and each subscription registers its listener first
 * and only then delivers any current value, so a value stored in between is not lost. reset clears
 * the value without notifying anyone.
 */
package io.aether.utils.slots;

import io.aether.utils.CTypeI;
import io.aether.utils.RU;
import io.aether.utils.TaskConsumer;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;

import java.lang.invoke.VarHandle;

public class AMFuture<T>  implements AConsumer<T>  {
    /**
     * Used by set to claim the first value atomically while value is still null.
     */
    protected static final VarHandle UPDATER = CTypeI.of(AMFuture.class).getFieldVarHandle("value");

    public final transient EventConsumer<T> eventConsumer = new EventConsumer<>();
    protected volatile T value;

    public AMFuture(T value) {
        this.value = value;
    }

    public AMFuture() {
    }

    public void refresh() {
        var v = value;
        if (v == null)
            return;
        eventConsumer.fire(v);
    }

    @Override
    public void accept2(T t) {
        set(t);
    }

    public void reset() {
        value = null;
    }

    /**
     * Returns false only when the same reference is already stored. From null, a failed
     * compareAndSet means another thread stored a value first, so the call retries and then takes
     * a non-null branch. Replacing an existing value is a plain volatile write followed by a fire.
     */
    public boolean set(T value) {
        T vv = this.value;
        if (vv == null) {
            if ((boolean) UPDATER.compareAndSet(this, null, value)) {
                eventConsumer.fire(value);
                return true;
            } else return set(value);
        } else if (vv == value) {
            return false;
        } else {
            this.value = value;
            eventConsumer.fire(value);
            return true;
        }
    }

    /**
     * The derived future receives f applied to every later value through the listener, and also to
     * the value present at call time, if any.
     */
    public <V2> AMFuture<V2> map(AFunction<T, V2> f) {
        AMFuture<V2> res = new AMFuture<>();
        eventConsumer.add(v1 -> res.set(f.apply(v1)));
        var v = value;
        if (v != null) res.set(f.apply(v));
        return res;
    }

    public void once(AConsumer<T> task, int seconds, ARunnable timeoutTask) {
        // Multiplying by a long literal gives a long result, so 5 seconds becomes 5000L without
        // int overflow for large counts.
        once(task, seconds * 1000L, timeoutTask);
    }

    public void once(AConsumer<T> task, long ms, ARunnable timeoutTask) {
        TaskConsumer<T> onceTask = new TaskConsumer<T>() {
            @Override
            protected void runTask(T value) {
                task.accept(value);
            }
        };
        // When the delay ends, timeoutTask runs only if onceTask has not executed by then.
        RU.schedule(ms, () -> {
            if (onceTask.isExecuted())
                return;
            timeoutTask.run();
        });
        once(onceTask);
    }

    public void once(TaskConsumer<T> t2) {
        eventConsumer.once(t2);
        T v = value;
        if (v != null) {
            try {
                t2.accept(v);
            } catch (RuntimeException ee) {
                throw ee;
            } catch (Throwable e) {
                RU.error(e);
            }
        }
    }

    public void toOnce(AConsumer<T> task) {
        once(new TaskConsumer<T>() {
            @Override
            protected void runTask(T value) {
                task.accept(value);
            }
        });
    }

    public void once(AConsumer<T> task) {
        // Refuses to subscribe this future to itself.
        if (task == this) return;
        TaskConsumer<T> t2 = new TaskConsumer<T>() {
            @Override
            protected void runTask(T value) {
                task.accept(value);
            }
        };
        once(t2);
    }

    public void addWeak(AConsumer<T> task) {
        add(task.weak());
    }

    public void add(AConsumer<T> task) {
        eventConsumer.add(task);
        var v = value;
        if (v != null)
            task.accept(v);
    }

    public T getNow() {
        return value;
    }

    public ARFuture<T> mapToARFuture() {
        var v = value;
        if (v != null)
            return ARFuture.of(v);
        ARFuture<T> res = ARFuture.make();
        once(res::tryDone);
        return res;
    }

    public boolean isDone() {
        return value != null;
    }

    public static <T> AMFuture<T> completed(T value) {
        AMFuture<T> res = new AMFuture<>();
        res.set(value);
        return res;
    }
}
