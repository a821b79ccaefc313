/*
 * Runs deferred work on a shared timer: tasks are grouped per Executor in ALL, and a periodic job
 * started by RU.scheduleAtFixedRate(10, ...) submits one job per executor that calls each of its
 * tasks with the current time. TaskImpl and Multi.Task debounce: needWork records a request time,
 * and work() runs on a later tick once more than timeout has passed, with lastWork at
 * Long.MAX_VALUE meaning idle. Multi registers once for many subtasks and tracks the earliest
 * pending request so it can skip ticks.
 */
package io.aether.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AutoRun {

    public interface Task {
        void runAutoRunTask(long currentTime);
    }

    /**
     * Tasks grouped by the executor that must run them; computeIfAbsent creates each group once.
     */
    public final static Map<Executor, WeakCollection<Task>> ALL = new ConcurrentHashMap<>();

    public static void add(Executor executor, Task task) {
        ALL.computeIfAbsent(executor, k -> new WeakCollection<>()).add(task);
    }

    static {
        // Makes a tick return at once while a previous tick is still in its submission loop.
        AtomicBoolean flag = new AtomicBoolean();
        RU.scheduleAtFixedRate(10, () -> {
            if (!flag.compareAndSet(false, true)) return;
            for (Map.Entry<Executor, WeakCollection<Task>> e : ALL.entrySet()) {
                WeakCollection<Task> tt = e.getValue();
                // The scheduler thread only submits jobs; every task runs on its own executor,
                // with one timestamp shared by the whole group.
                e.getKey().execute(() -> {
                    long currentTime = System.currentTimeMillis();
                    for (Task t : tt) {
                        t.runAutoRunTask(currentTime);
                    }
                });
            }
            flag.set(false);
        });
    }

    public static abstract class TaskImpl implements Task {
        /**
         * Time of the pending request, or Long.MAX_VALUE when idle; currentTime - MAX_VALUE is
         * negative, so an idle task never passes the timeout check.
         */
        public long lastWork = Long.MAX_VALUE;
        /**
         * Delay compared against currentTimeMillis differences.
         */
        public long timeout = 4;

        public TaskImpl(Executor executor) {
            AutoRun.add(executor, this);
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        public abstract void work();

        public void free() {
            lastWork = Long.MAX_VALUE;
        }

        /**
         * Each call moves the request time forward, so repeated requests postpone work. E.g. with
         * timeout 4, calls at 1000 and 1003 mean a tick at 1006 (difference 3) waits, while a tick
         * at 1008 runs work.
         */
        public synchronized void needWork() {
            lastWork = System.currentTimeMillis();
        }

        @Override
        public void runAutoRunTask(long currentTime) {
            // Cheap unlocked check first, then a recheck under the lock against the current clock,
            // because needWork may have moved lastWork forward in between.
            if (currentTime - lastWork > timeout) {
                synchronized (this) {
                    if (System.currentTimeMillis() - lastWork <= timeout) return;
                    // The task goes back to idle before work(); a request made during work()
                    // changes lastWork and is kept.
                    lastWork = Long.MAX_VALUE;
                }
                work();
            }
        }
    }

    public final static class Multi implements AutoRun.Task {
        private final CopyOnWriteArrayList<Task> subTasks = new CopyOnWriteArrayList<>();
        private long totalLastWork = Long.MAX_VALUE;
        private long minTimeout;

        public void addTask(Task task) {
            subTasks.add(task);
            updateMinTimeout(task.timeout);
        }

        private void updateMinTimeout(long t) {
            minTimeout = Math.min(minTimeout, t);
        }

        public Multi(Executor executor) {
            // subTasks is still empty here, so minTimeout starts at Long.MAX_VALUE and drops
            // through addTask and Task.setTimeout.
            long mint = Long.MAX_VALUE;
            for (Task s : subTasks) {
                mint = Math.min(mint, s.timeout);
            }
            minTimeout = mint;
            AutoRun.add(executor, this);
        }

        public void free() {
            if (totalLastWork == Long.MAX_VALUE) return;
            for (Task s : subTasks) {
                s.free();
            }
            totalLastWork = Long.MAX_VALUE;
        }

        @Override
        public final void runAutoRunTask(long currentTime) {
            // Skips every subtask while the earliest pending request is not yet older than the
            // smallest timeout.
            if (currentTime - totalLastWork > minTimeout) {
                totalLastWork = Long.MAX_VALUE;
                for (Task s : subTasks) {
                    s.runAutoRunTask(currentTime);
                    // Rebuilds the earliest pending time: subtasks that just ran are back at
                    // MAX_VALUE, and those not yet due keep their request time.
                    totalLastWork = Math.min(s.lastWork, totalLastWork);
                }
            }
        }

        public static abstract class Task {
            private final Multi multi;
            private long lastWork = Long.MAX_VALUE;
            private long timeout = 4;

            public Task(Multi multi) {
                this.multi = multi;
                multi.addTask(this);
            }

            public abstract void work();

            public void free() {
                lastWork = Long.MAX_VALUE;
            }

            /**
             * A request arriving more than timeout (measured with RU.time()) after a pending one
             * runs work() at once on the caller's thread; an idle task only records the request
             * time.
             */
            public void needWork() {
                if (RU.time() - lastWork > timeout) {
                    lastWork = Long.MAX_VALUE;
                    work();
                } else if (lastWork == Long.MAX_VALUE) {
                    refreshNeedWork();
                }
            }

            /**
             * Sets the group's earliest time only when the group is idle, so totalLastWork keeps
             * the oldest pending request.
             */
            public void refreshNeedWork() {
                lastWork = System.currentTimeMillis();
                if (multi.totalLastWork == Long.MAX_VALUE) {
                    multi.totalLastWork = lastWork;
                }
            }

            public void setTimeout(long timeout) {
                this.timeout = timeout;
                multi.updateMinTimeout(timeout);
            }

            private void runAutoRunTask(long currentTime) {
                if (currentTime - lastWork > timeout) {
                    synchronized (this) {
                        if (currentTime - lastWork <= timeout) return;
                        // Back to idle before work(); a request made during work() is kept.
                        lastWork = Long.MAX_VALUE;
                    }
                    work();
                }
            }
        }
    }
}
