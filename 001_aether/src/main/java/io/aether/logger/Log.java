/*
 * Keeps a per-thread stack of LNode contexts and exposes static logging calls that resolve the
 * current context node and delegate to it. Nodes reach output through fire, which applies the
 * global filter and then hands each passing node to the listeners registered with addListener,
 * such as the console printers. Callbacks and executors are wrapped so that the node current when
 * the wrapper is created is pushed around each later run, on whichever thread runs it, and popped
 * in a finally block. The static ENABLED flag turns push, pop, fire and every wrapper into
 * pass-throughs, and makes get return LNode.EMPTY.
 */
package io.aether.logger;

import io.aether.utils.AString;
import io.aether.utils.CTypeI;
import io.aether.utils.RU;
import io.aether.utils.ToString;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.APredicate;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplier;
import io.aether.utils.interfaces.ObjectFind;
import io.aether.utils.slots.EventConsumer;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class Log {
    public static final boolean TRACE = true;
    /**
     * Field keys that the console printer columns read; LOG_COUNT further down is the key
     * LogAggregator adds to its summary nodes.
     */
    public static final String TIME = "logTime";
    public static final String LEVEL = "logLevel";
    public static final String SYSTEM_COMPONENT = "SystemComponent";
    public static final String MSG = "logMessage";
    public static final String EXCEPTION_STR = "exception";
    /**
     * Global filter that fire applies before any listener sees a node; addFilter, addFilterNot and
     * LogFilter.aggregate narrow it in place.
     */
    public static final LogFilter filter = new LogFilter();
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM:dd:HH:mm:ss.SSSS");
    /**
     * Per-thread context stack whose head (first element) is the current node returned by get;
     * push and pop only touch the head.
     */
    public static final ThreadLocal<Deque<LNode>> stack = ThreadLocal.withInitial(ArrayDeque::new);
    public static final AtomicLong ID_COUNTER = new AtomicLong();
    /**
     * Listeners added by addListener; fire delivers here only the nodes that pass the global
     * filter.
     */
    public static final EventConsumer<LNode> onEvent = new EventConsumer<>();

    /**
     * Makes n the current node for this thread until the matching pop; a null node is rejected so
     * the stack never holds null.
     */
    public static void push(LNode n) {
        if (!ENABLED) return;
        if (n == null) throw new IllegalStateException("Cannot push null LNode");
        stack.get().addFirst(n);
    }

    /**
     * Returns the head of this thread's stack, so a node pushed by a wrapper or LogExecutor is
     * what all the static level methods log into.
     */
    public static LNode get() {
        if (!ENABLED) return LNode.EMPTY;
        var q = stack.get();
        if (q == null || q.isEmpty()) {
            // No context on this thread yet: start with an empty root node
            var res = new LNode(null) {
                @Override
                protected Object get0(String key) {
                    return null;
                }

                @Override
                protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {
                }

                @Override
                protected int count0() {
                    return 0;
                }
            };
            // Pushed so later calls on this thread return this same root; nothing in this class
            // pops it, so it stays at the bottom of the stack.
            push(res);
            return res;
        }
        return q.getFirst();
    }

    /**
     * Pops must mirror pushes in reverse order; the head is removed before the identity check, so
     * even a mismatch that throws still shrinks the stack by one.
     */
    public static void pop(LNode n) {
        if (!ENABLED) return;
        var q = stack.get();
        if (q == null || q.isEmpty()) throw new IllegalStateException("Pop called on empty stack, expected " + n.id);
        if (q.removeFirst() != n) throw new IllegalStateException("Logger stack corruption. Popped wrong node.");
    }

    public static final String LOG_COUNT = "logCount";

    /**
     * Entry point for finished nodes; a node the global filter rejects, or that an aggregator in
     * it swallows, reaches no listener.
     */
    public static void fire(LNode node) {
        if (!ENABLED) return;
        if (filter.predicate.test(node)) onEvent.fire(node);
    }

    /**
     * The listener's own filter runs only after the global one has passed the node, and its
     * field-dropping view is what the consumer receives; closing the returned handle removes this
     * exact wrapped consumer.
     */
    public static AutoCloseable addListener(LogFilter filter, AConsumer<LNode> consumer) {
        AConsumer<LNode> c = n -> {
            if (filter.predicate.test(n)) {
                consumer.accept(filter.dropFields(n));
            }
        };
        onEvent.add(c);
        return () -> onEvent.remove(c);
    }


    /**
     * These change the shared global filter, so they affect every listener fed through fire, not
     * just one printer.
     */
    public static void addFilterNot(APredicate<LNode> p) {
        filter.not(p);
    }

    public static void addFilter(APredicate<LNode> p) {
        filter.filter(p);
    }

    /**
     * The level and of methods below all resolve the current node through get, which creates and
     * pushes a root on a thread that has none, and return whatever that node's own method builds.
     */
    public static void log(LNode node) {
        get().log(node);
    }

    public static LNode trace(ToString msg, Object... data) {
        return get().trace(msg, data);
    }

    public static LNode trace(String msg, LNode... data) {
        return get().trace(msg, data);
    }

    public static LNode trace(String msg, LNode data) {
        return get().trace(msg, data);
    }

    public static LNode trace(String msg, Object... data) {
        return get().trace(msg, data);
    }

    public static LNode debug(ToString msg, Object... data) {
        return get().debug(msg, data);
    }

    public static LNode debug(String msg, Object... data) {
        return get().debug(msg, data);
    }

    public static LNode debug(String msg, LNode... data) {
        return get().debug(msg, data);
    }

    public static LNode debug(String msg, LNode data) {
        return get().debug(msg, data);
    }

    public static LNode info(ToString msg, Object... data) {
        return get().info(msg, data);
    }

    public static LNode info(String msg, Object... data) {
        return get().info(msg, data);
    }

    public static LNode info(String msg, LNode... data) {
        return get().info(msg, data);
    }

    public static LNode info(String msg, LNode data) {
        return get().info(msg, data);
    }

    public static LNode warn(ToString msg, Object... data) {
        return get().warn(msg, data);
    }

    public static LNode warn(String msg, Object... data) {
        return get().warn(msg, data);
    }

    public static LNode warn(String msg, LNode... data) {
        return get().warn(msg, data);
    }

    public static LNode warn(String msg, LNode data) {
        return get().warn(msg, data);
    }

    public static LNode warn(String msg, Throwable throwable, Object... data) {
        return get().warn(msg, throwable, data);
    }

    public static LNode error(String msg, Throwable throwable, Object... data) {
        return get().error(msg, throwable, data);
    }

    public static LNode error(String msg, Object... data) {
        return get().error(msg, data);
    }

    public static LNode error(Throwable throwable, Object... data) {
        return get().error(throwable, data);
    }


    public static LNode of(Object... data) {
        return get().add(data);
    }

    public static LNode of(LNode data) {
        return get().add(data);
    }

    public static LNode of(LNode... data) {
        return get().add(data);
    }

    public static LNode ofMap(Map<String, ?> vals) {
        return get().addMap(vals);
    }

    public static LNode of2(String[] keys, Object[] vals) {
        return get().add(keys, vals);
    }

    /**
     * Returns the current node itself, with nothing added.
     */
    public static LNode of() {
        return get();
    }

    /**
     * The caller's current node, to be pushed later (possibly on another thread) by context.
     */
    public static LNode createContext() {
        return get();
    }

    /**
     * Pushes the node until the returned handle is closed.
     */
    public static LNode.AutoCloseable context(LNode node) {
        return node.context();
    }

    /**
     * One shared slot for whichever console printer, colored or plain, is created first; the
     * one-element array is installed by compare-and-set before its element is filled in.
     */
    static final AtomicReference<LogPrinter[]> consolePrinter = new AtomicReference<>();

    public static LogPrinter printConsoleColored() {
        return printConsoleColored(new LogFilter());
    }

    /**
     * Builds the colored console printer at most once; once any console printer exists it is
     * returned and the filter argument is ignored.
     */
    public static synchronized LogPrinter printConsoleColored(LogFilter filter) {
        var ar = consolePrinter.get();
        if (ar != null) return ar[0];
        ar = new LogPrinter[1];
        if (consolePrinter.compareAndSet(null, ar)) {
            // Column layout: formatted time, level padded to 5, component padded to at least 10,
            // message padded to 60, then every remaining field through colAll.
            LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{
                    LogPrinter.col(TIME, (Long v) -> DATE_FORMAT.format(new Date(v))),
                    LogPrinter.splitter(" "),
                    LogPrinter.col(LEVEL).min(5),
                    LogPrinter.splitter("│"),
                    LogPrinter.col(SYSTEM_COMPONENT).minAuto().min(10),
                    LogPrinter.splitter("│"),
                    LogPrinter.col(MSG, (o, n, kk) -> n.printMessage(o, kk, null, null)).min(60),
                    LogPrinter.splitter("  "),
                    LogPrinter.colAll()
            }, filter) {
                @Override
                public AString printNode(AString s, LNode n) {
                    // limitByteArrays returns the string to write through, so s is reassigned
                    // before the level color is applied to it.
                    s = s.limitByteArrays(50);
                    var level = n.getLevel();
                    // Each level picks an RGB foreground, for example WARN gives 255,50,50 and
                    // ERROR pure red; a node with no level keeps the default color.
                    if (level != null) switch (level) {
                        case TRACE -> s.styleForeground(null, 150, 150, 150);
                        case DEBUG -> s.styleForeground(null, 100, 255, 100);
                        case INFO -> s.styleForeground(null, 100, 100, 255);
                        case WARN -> s.styleForeground(null, 255, 50, 50);
                        case ERROR -> s.styleForeground(null, 255, 0, 0);
                    }
                    var res = super.printNode(s, n);
                    // Resets the style after the row is printed so the color does not spill into
                    // later output.
                    s.styleClear();
                    return res;
                }
            };
            ar[0] = printer;
            return printer;
        }
        return ar[0];
    }

    /**
     * Same layout as the colored printer but with no styling, a 100-wide message column and no
     * spacer before the remaining fields.
     */
    public static synchronized LogPrinter printPlainConsole(LogFilter filter) {
        var ar = new LogPrinter[1];
        if (consolePrinter.compareAndSet(null, ar)) {
            LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{
                    LogPrinter.col(TIME, (Long v) -> DATE_FORMAT.format(new Date(v))),
                    LogPrinter.splitter(" "),
                    LogPrinter.col(LEVEL).min(5),
                    LogPrinter.splitter("│"),
                    LogPrinter.col(SYSTEM_COMPONENT).minAuto().min(10),
                    LogPrinter.splitter("│"),
                    LogPrinter.col(MSG, (o, n, kk) -> n.printMessage(o, kk, null, null)).min(100),
                    LogPrinter.colAll()
            }, filter);
            ar[0] = printer;
            return printer;
        }
        // A console printer already exists, so it is returned and this filter is not used.
        return consolePrinter.get()[0];
    }

    /**
     * AutoCloseable whose close declares no checked exception, so try-with-resources needs no
     * catch; EMPTY does nothing when closed.
     */
    public interface LogAutoClose extends AutoCloseable {
        LogAutoClose EMPTY = () -> {
        };

        void close();
    }

    /**
     * Executor decorator that carries the submitting thread's log context into each submitted
     * task.
     */
    private static class LogExecutor implements Executor, ObjectFind {
        private final Executor executor;

        public LogExecutor(Executor executor) {
            this.executor = executor;
        }

        @Override
        public <T> T find(Class<T> type) {
            // Lookup order: this wrapper, then the wrapped executor itself, then whatever the
            // wrapped executor finds if it supports ObjectFind; null when none match.
            if (type.isInstance(this)) return RU.cast(this);
            if (type.isInstance(executor)) return type.cast(executor);
            if (executor instanceof ObjectFind of) return of.find(type);
            return null;
        }

        @Override
        public <T> T find(CTypeI<T> type) {
            if (type.isInstance(this)) return RU.cast(this);
            if (type.isInstance(executor)) return type.cast(executor);
            if (executor instanceof ObjectFind of) return of.find(type);
            return null;
        }

        @Override
        public void execute(Runnable command) {
            // Captured on the submitting thread at execute time, not on the worker thread.
            var nn = Log.get();
            executor.execute(() -> {
                Log.push(nn);
                try {
                    command.run();
                } catch (Throwable e) {
                    // Any throwable from the task is logged under the captured context and not
                    // rethrown, so the underlying executor never sees it.
                    Log.error(e);
                } finally {
                    // Popping in finally keeps the worker thread's stack balanced whether or not
                    // the task threw.
                    Log.pop(nn);
                }
            });
        }
    }

    /**
     * Like the wrapper classes after it, holds a node captured at wrap time and pushes it only for
     * the duration of each call.
     */
    private static class AConsumerWrapper<T> implements AConsumer<T>, LogWrapper {
        private final LNode l;
        private final AConsumer<T> t;

        public AConsumerWrapper(LNode l, AConsumer<T> t) {
            this.l = l;
            this.t = t;
        }

        /**
         * Equality and hash code follow the wrapped function, so two wrappers of one consumer
         * compare equal and a wrapper tests equal to the original, which lets a wrapped listener
         * be matched by its unwrapped form.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (obj instanceof AConsumerWrapper<?> aConsumerWrapper) {
                return t.equals(aConsumerWrapper.t);
            }
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void accept2(T v) throws Throwable {
            Log.push(l);
            try {
                t.accept(v);
            } finally {
                Log.pop(l);
            }
        }
    }

    private static class ABiConsumerWrapper<T, T2> implements ABiConsumer<T, T2>, LogWrapper {
        private final LNode l;
        private final ABiConsumer<T, T2> t;

        public ABiConsumerWrapper(LNode l, ABiConsumer<T, T2> t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof ABiConsumerWrapper<?, ?> aConsumerWrapper) {
                return t.equals(aConsumerWrapper.t);
            }
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void accept2(T v, T2 v2) throws Throwable {
            Log.push(l);
            try {
                t.accept(v, v2);
            } finally {
                Log.pop(l);
            }
        }
    }

   private static class AFunctionWrapper<T, R> implements AFunction<T, R>, LogWrapper {
        private final LNode l;
        private final AFunction<T, R> t;

        public AFunctionWrapper(LNode l, AFunction<T, R> t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (obj instanceof AFunctionWrapper<?, ?> aFunctionWrapper) {
                return t.equals(aFunctionWrapper.t);
            }
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public R apply2(T v) throws Throwable {
            Log.push(l);
            try {
                return t.apply(v);
            } finally {
                Log.pop(l);
            }
        }
    }


    private static class ARunnableWrapper implements ARunnable, LogWrapper {
        private final LNode l;
        private final ARunnable t;

        public ARunnableWrapper(LNode l, ARunnable t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (obj instanceof ARunnableWrapper aConsumerWrapper) {
                return t.equals(aConsumerWrapper.t);
            }
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void run2() throws Throwable {
            Log.push(l);
            try {
                t.run();
            } finally {
                Log.pop(l);
            }
        }
    }

    private static class ASupplierWrapper<T> implements ASupplier<T>, LogWrapper {
        private final LNode l;
        private final ASupplier<T> t;

        public ASupplierWrapper(LNode l, ASupplier<T> t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (obj instanceof ASupplierWrapper aConsumerWrapper) {
                return t.equals(aConsumerWrapper.t);
            }
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public T get2() throws Exception {
            Log.push(l);
            try {
                return t.get();
            } finally {
                Log.pop(l);
            }

        }
    }

    public static Executor wrapExecutor(Executor executor) {
        if (!ENABLED) return executor;
        return new LogExecutor(executor);
    }

    /**
     * Builds a node from the current context plus data; when that yields null or an empty node the
     * runnable is returned unwrapped.
     */
    public static ARunnable wrapRunnable(ARunnable t, Object... data) {
        if (!ENABLED) return t;
        LNode l = Log.of(data);
        if (l == null || l.isEmpty()) return t;
        return new ARunnableWrapper(l, t);
    }

    /**
     * Captures the caller's current node now, creating a root if this thread has none, so the
     * supplier later runs under that node on any thread.
     */
    public static <T> ASupplier<T> wrapSupplier(ASupplier<T> t) {
        if (!ENABLED) return t;
        LNode l = get();
        return new ASupplierWrapper<>(l, t);
    }

    public static <T> ASupplier<T> wrap(ASupplier<T> t) {
        if (!ENABLED) return t;
        return wrapSupplier(t);
    }

    /**
     * Each wrap overload captures the context at wrap time, not at call time, and returns the
     * original unchanged while logging is disabled.
     */
    public static ARunnable wrap(ARunnable t) {
        if (!ENABLED) return t;
        LNode l = get();
        return new ARunnableWrapper(l, t);
    }

    public static <T> AConsumer<T> wrap(AConsumer<T> t) {
        if (!ENABLED) return t;
        LNode l = get();
        return new AConsumerWrapper<>(l, t);
    }

    public static <T, T2> ABiConsumer<T, T2> wrap(ABiConsumer<T, T2> t) {
        if (!ENABLED) return t;
        LNode l = get();
        return new ABiConsumerWrapper<>(l, t);
    }

    public static <T, R> AFunction<T, R> wrap(AFunction<T, R> t) {
        if (!ENABLED) return t;
        LNode l = get();
        return new AFunctionWrapper<>(l, t);
    }



    /**
     * Declared from least to most severe; the colored printer maps each constant to its own color.
     */
    public enum Level {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Runtime-retained and inherited by subclasses of an annotated class, so it can be read by
     * reflection on them.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Tag {
        String value();
    }

    /**
     * Plain static flag read by push, pop, get, fire and the wrap methods; wrappers created while
     * it was on keep pushing after it is turned off, though push and pop then do nothing.
     */
    public static boolean ENABLED=true;
    public static void loggerOff() {
        ENABLED=false;
    }
    public static void loggerOn() {
        ENABLED=true;
    }
}
