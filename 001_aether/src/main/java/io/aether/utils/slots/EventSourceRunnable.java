/*
 * Gates tasks on an enabled flag. While it is disabled, run queues tasks, and enable later runs
 * them; while it is enabled, run executes them at once. Permanent tasks survive toggling and run
 * on each successful enable, before the queued ones. reset disables the source and forgets both
 * kinds of task.
 */
package io.aether.utils.slots;

import io.aether.utils.CTypeI;
import io.aether.utils.TaskRun;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.ARunnable;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSets;

import java.lang.invoke.VarHandle;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class EventSourceRunnable {
    static private final VarHandle OFFSET_ENABLED = CTypeI.of(EventSourceRunnable.class).getFieldVarHandle("enabled");

    /**
     * Executor that runs the task on the calling thread.
     */
    private static final Executor DEF = Runnable::run;
    private final Queue<TaskRun> tasks = new ConcurrentLinkedQueue<>();
    private final Set<Runnable> tasksPermanent = ObjectSets.synchronize(new ObjectOpenHashSet<>());
    private volatile boolean enabled;

    public AFuture toFuture() {
        if (isEnabled())
            return AFuture.completed();
        AFuture f = AFuture.make();
        // The future completes when the source is next enabled.
        run(f::done);
        return f;
    }

    public void enabled(boolean f) {
        if (f) {
            enable();
        } else {
            disable();
        }
    }

    public boolean enable() {
        // Only the caller that flips false to true runs the tasks; any other enable call returns
        // false.
        if (!((boolean) OFFSET_ENABLED.compareAndSet(this, false, true))) {
            return false;
        }

        // Iterates over a snapshot, so tasks may add permanent tasks meanwhile, and the loop stops
        // if a task disables the source.
        for (Runnable task : tasksPermanent.toArray(new Runnable[0])) {
            if (!enabled)
                break;
            task.run();
        }
        runTasks();
        return true;
    }

    public void disable() {
        enabled = false;
    }

    private void runTasks() {
        // The flag is read only here, so a disable during draining does not stop the loop.
        if (!enabled) return;
        while (true) {
            var task = tasks.poll();
            if (task == null)
                return;
            task.run();
        }
    }

    public void run(Executor executor, ARunnable task) {
        if (isEnabled()) {
            executor.execute(task);
        } else {
            TaskRun t = new TaskRun() {
                @Override
                public String toString() {
                    return task.toString();
                }

                @Override
                protected void runTask() {
                    executor.execute(task);
                }
            };
            tasks.add(t);
            // Draining right after queuing covers an enable that happened between the isEnabled
            // check and the add, which would otherwise leave the task waiting in the queue.
            runTasks();
        }
    }

    public void run(ARunnable task) {
        if (isEnabled()) {
            task.run();
        } else {
            run(DEF, task);
        }
    }

    public void runPermanent(ARunnable task) {
        tasksPermanent.add(task);
        if (enabled) {
            task.run();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void reset() {
        enabled = false;
        tasks.clear();
        tasksPermanent.clear();
    }
}
