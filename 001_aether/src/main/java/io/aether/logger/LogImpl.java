/*
 * Static logging core. It builds log records as LNode values from a level, a message, a time and
 * key/value data, tests them against a shared filter, and fires those that pass to listeners on an
 * event consumer. Each thread has a deque used as a context stack: get returns its top, and push
 * and pop must pair in LIFO order with the same node. The wrappers capture the current top when
 * they are created and push it around each call, so context follows tasks run elsewhere, including
 * through wrapExecutor. When ENABLED is false, most methods return their input or LNode.EMPTY and
 * do nothing else.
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

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class LogImpl {
    /**
     * Global filter. log and log0 test every node against its predicate before firing, and
     * addFilter and addFilterNot change it.
     */
    final static LogFilter filter = new LogFilter();
    final static EventConsumer<LNode> onEvent = new EventConsumer<>();
    final static AtomicLong ID_COUNTER = new AtomicLong();
    /**
     * Holds a one-element array that stays null until a console printer is installed. Both printer
     * factories claim it with compareAndSet, so whichever runs first decides the shared printer.
     */
    final static AtomicReference<LogPrinter[]> consolePrinter = new AtomicReference<>();
    /**
     * next returns null instead of throwing, so callers must check hasNext first.
     */
    final static Iterator<String> EMPTY_ITERATOR = new Iterator<String>() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public String next() {
            return null;
        }
    };
    private final static Set<String> SET_STUB = new SetStub();
    /**
     * Per-thread map from name to node, written by storeNode. Weak references let a node be
     * collected while its entry remains with a cleared reference.
     */
    private final static ThreadLocal<Map<String, WeakReference<LNode>>> namedNodes = ThreadLocal.withInitial(HashMap::new);
    /**
     * Checked at the top of most methods, which return early or return LNode.EMPTY when it is
     * false.
     */
    public static boolean ENABLED = true;
    /**
     * The first element of each thread's deque is the current context node. The field is public,
     * so code elsewhere may replace a thread's deque.
     */
    public static ThreadLocal<Deque<LNode>> stack = ThreadLocal.withInitial(ArrayDeque::new);

    public static void storeNode(String name, LNode n) {
        if (!ENABLED) return;
        // A second store under the same name replaces the earlier entry.
        namedNodes.get().put(name, new WeakReference<>(n));
    }

    public static Deque<LNode> getStack() {
        return stack.get();
    }

    /**
     * The listener's own filter runs in addition to the global one, because log and log0 fire only
     * nodes that passed the global filter. The consumer receives the result of filter.dropFields,
     * and the returned AutoCloseable removes exactly this wrapper lambda.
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

    public static void push(LNode n) {
        if (!ENABLED) return;
        if (n == null)
            throw new IllegalStateException("Cannot push null LNode");
        Deque<LNode> q = stack.get();
        // withInitial normally supplies a deque, but the public stack field may have been set to
        // null for this thread, so an empty one is recreated.
        if (q == null) {
            q = new ArrayDeque<>();
            stack.set(q);
        }
        q.addFirst(n);
    }

    /**
     * Never returns null: disabled logging or an empty stack both yield LNode.EMPTY.
     */
    public static LNode get() {
        if (!ENABLED) {
            return LNode.EMPTY;
        }
        Deque<LNode> q = stack.get();
        if (q != null && !q.isEmpty()) {
            return q.getFirst();
        }
        return LNode.EMPTY;

    }

    /**
     * The node is compared by identity and must be the one most recently pushed on this thread. On
     * a mismatch the wrong node has already been removed when the exception is thrown.
     */
    public static void pop(LNode n) {
        if (!ENABLED) return;
        Deque<LNode> q = stack.get();
        if (q == null || q.isEmpty()) {
            throw new IllegalStateException("Pop called on empty stack, expected " + n.id);
        }
        if (q.removeFirst() != n) {
            throw new IllegalStateException("Logger stack corruption. Popped wrong node.");
        }
    }


    public static Executor wrapExecutor(Executor executor) {
        if (!ENABLED) return executor;
        return new LogExecutor(executor);
    }

    /**
     * Unlike wrap, this builds the context from the given data instead of the stack top. If that
     * node is null or empty, the original runnable is returned unwrapped.
     */
    public static ARunnable wrapRunnable(ARunnable t, Object... data) {
        if (!ENABLED) return t;
        LNode l = of(data);
        if (l != null && !l.isEmpty()) {
            return new ARunnableWrapper(l, t);
        }
        return t;
    }


    /**
     * Captures the stack top at wrap time, not call time, so the supplier later runs under the
     * context that was current here.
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
     * The captured node may be LNode.EMPTY when nothing was pushed, and it is still pushed and
     * popped around the call.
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
     * logTime is added only after the filter passes, so filter predicates see the node without it.
     */
    public static void log(LNode node) {
        if (!ENABLED) return;
        assert node != null;
        if (filter.predicate.test(node)) {
            LNode timeNode = LNode.of(node, "logTime", new Date());
            onEvent.fire(timeNode);
        }
    }

    /**
     * Fires the node unchanged. Callers must already have added logTime and the other fields.
     */
    private static void log0(LNode node) {
        if (!ENABLED) return;
        assert node != null;

        if (filter.predicate.test(node)) {
            onEvent.fire(node);
        }
    }

    /**
     * Returns the built node even when the filter rejects it, so callers always get the record
     * back.
     */
    private static LNode log(Log.Level level, String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;
        LNode logNode = LNode.of2(data, "logTime", new Date(), "logLevel", level, "logMessage", msg);
        log0(logNode);
        return logNode;
    }


    /**
     * toString2 turns the message into a String, and the call then resolves to the Object...
     * overload.
     */
    public static LNode trace(ToString msg, Object... data) {
        return trace(msg.toString2(), data);
    }

    /**
     * of(LNode...) merges the nodes, and an empty array gives LNode.EMPTY.
     */
    public static LNode trace(String msg, LNode... data) {
        return trace(msg, of(data));
    }

    public static LNode trace(String msg, LNode data) {
        if (ENABLED)
            return log(Log.Level.TRACE, msg, data);
        return LNode.EMPTY;
    }

    public static LNode trace(String msg, Object... data) {
        if (ENABLED) {
            return log(Log.Level.TRACE, msg, of(data));
        }
        return LNode.EMPTY;
    }

    public static LNode debug(ToString msg, Object... data) {
        return debug(msg.toString2(), data);
    }

    public static LNode debug(String msg, Object... data) {
        return debug(msg, of(data));
    }

    public static LNode debug(String msg, LNode... data) {
        return debug(msg, of(data));
    }

    public static LNode debug(String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;
        return log(Log.Level.DEBUG, msg, data);
    }


    /**
     * of(data) is applied here, so the call lands on info(String, LNode).
     */
    public static LNode info(ToString msg, Object... data) {
        return info(msg.toString2(), of(data));
    }

    public static LNode info(String msg, Object... data) {
        return info(msg, of(data));
    }

    public static LNode info(String msg, LNode... data) {
        return info(msg, of(data));
    }

    public static LNode info(String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;
        return log(Log.Level.INFO, msg, data);
    }


    public static LNode warn(ToString msg, Object... data) {
        return warn(msg.toString2(), data);
    }

    public static LNode warn(String msg, Object... data) {
        return warn(msg, of(data));
    }

    public static LNode warn(String msg, LNode... data) {
        return warn(msg, of(data));
    }

    public static LNode warn(String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;
        return log(Log.Level.WARN, msg, data);
    }

    /**
     * The throwable is stored under "error", while the error overloads use "exception".
     */
    public static LNode warn(String msg, Throwable throwable, Object... data) {
        if (!ENABLED) return LNode.EMPTY;
        LNode dataNode = of(data);
        LNode errNode = LNode.of2(dataNode, "logTime", new Date(), "logLevel", Log.Level.WARN, "error", throwable, "logMessage", msg);
        log0(errNode);
        return errNode;
    }

    /**
     * No ENABLED check here. When logging is off, of(data) gives LNode.EMPTY and log0 fires
     * nothing, but the node is still built and returned.
     */
    public static LNode error(String msg, Throwable throwable, Object... data) {
        LNode dataNode = of(data);
        LNode errNode = LNode.of2(dataNode, "logTime", new Date(), "logLevel", Log.Level.ERROR, "exception", throwable, "logMessage", msg);
        log0(errNode);
        return errNode;
    }

    public static LNode error(String msg, Object... data) {
        LNode dataNode = of(data);
        LNode errNode = LNode.of2(dataNode, "logTime", new Date(), "logLevel", Log.Level.ERROR, "logMessage", msg);
        log0(errNode);
        return errNode;
    }

    /**
     * getMessage may be null, which then becomes the logMessage value.
     */
    public static LNode error(Throwable throwable, Object... data) {
        return error(throwable.getMessage(), throwable, data);
    }

    /**
     * Changes only the global filter, not filters passed to addListener.
     */
    public static void addFilterNot(APredicate<LNode> p) {
        filter.not(p);
    }

    public static void addFilter(APredicate<LNode> p) {
        filter.filter(p);
    }


    public static LogPrinter printConsoleColored() {
        return printConsoleColored(new LogFilter());
    }

    /**
     * Both branches return the printer in the shared holder. If printPlainConsole installed it
     * first, that plain printer is returned and the filter argument is ignored.
     */
    public static synchronized LogPrinter printConsoleColored(LogFilter filter) {
        LogPrinter[] ar = consolePrinter.get();
        if (ar != null) {
            return ar[0];
        }
        // only the caller that installs the holder array creates the shared console printer
        ar = new LogPrinter[1];
        if (consolePrinter.compareAndSet(null, ar)) {
            // The columns are time, level, component, message (at least 60 wide), then every
            // remaining field.
            LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{
                    LogPrinter.col("logTime", (Date v) -> Log.DATE_FORMAT.format(v)),
                    LogPrinter.splitter(" "),
                    LogPrinter.col("logLevel").min(5),
                    LogPrinter.splitter("│"),
                    LogPrinter.col("SystemComponent").minAuto().min(10),
                    LogPrinter.splitter("│"),
                    LogPrinter.col("logMessage", (o, n, kk) -> n.printMessage(o, kk, null, null)).min(60),
                    LogPrinter.splitter("  "),
                    LogPrinter.colAll(),
            }, filter) {
                @Override
                public AString printNode(AString s, LNode n) {
                    // Byte arrays are limited to 50 before anything is printed. The colour is set
                    // on the limited string, then cleared after printing so later output is not
                    // tinted.
                    s = s.limitByteArrays(50);
                    Log.Level level = n.getLevel();
                    // A node without a level is printed with no colour. TRACE is grey, DEBUG
                    // green, INFO blue, and WARN and ERROR are shades of red.
                    if (level != null) {
                        switch (level) {
                            case TRACE:
                                s.styleForeground(null, 150, 150, 150);
                                break;
                            case DEBUG:
                                s.styleForeground(null, 100, 255, 100);
                                break;
                            case INFO:
                                s.styleForeground(null, 100, 100, 255);
                                break;
                            case WARN:
                                s.styleForeground(null, 255, 50, 50);
                                break;
                            case ERROR:
                                s.styleForeground(null, 255, 0, 0);
                                break;
                        }
                    }
                    AString res = super.printNode(s, n);
                    s.styleClear();
                    return res;

                }
            };
            // The holder is visible before its slot is filled, but both factories are synchronized
            // on the class, so no caller reads the slot until this method returns.
            ar[0] = printer;
            return printer;
        } else {
            return consolePrinter.get()[0];
        }
    }

    /**
     * Has no early return, so it allocates a holder on every call. If a printer is already
     * installed, that printer is returned, colored or not, and the filter is ignored.
     */
    public static synchronized LogPrinter printPlainConsole(LogFilter filter) {
        LogPrinter[] ar = new LogPrinter[1];
        if (consolePrinter.compareAndSet(null, ar)) {
            // Same layout as the colored printer, but the message column is at least 100 wide and
            // there is no splitter before the remaining fields.
            LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{
                    LogPrinter.col("logTime", (Date v) -> Log.DATE_FORMAT.format(v)),
                    LogPrinter.splitter(" "),
                    LogPrinter.col("logLevel").min(5),
                    LogPrinter.splitter("│"),
                    LogPrinter.col("SystemComponent").minAuto().min(10),
                    LogPrinter.splitter("│"),
                    LogPrinter.col("logMessage", (o, n, kk) -> n.printMessage(o, kk, null, null)).min(100),
                    LogPrinter.colAll(),
            }, filter);
            ar[0] = printer;
            return printer;
        } else {
            return consolePrinter.get()[0];
        }
    }


    public static LNode of(Object... data) {
        if (!ENABLED) return LNode.EMPTY;
        return LNode.of(data);
    }

    /**
     * Passes the node through unchanged, with no ENABLED check.
     */
    public static LNode of(LNode data) {
        return data;
    }

    public static LNode of2(String[] keys, Object[] vals) {
        return LNode.of2(keys, vals);
    }

    public static LNode ofMap(Map<String, ?> vals) {
        return LNode.ofMap(vals);
    }

    /**
     * A null or empty array gives LNode.EMPTY before LNode.of is reached.
     */
    public static LNode of(LNode... data) {
        if (!ENABLED) return LNode.EMPTY;
        if (data == null || data.length == 0) return LNode.EMPTY;
        return LNode.of(data);
    }

    public static void loggerOff() {
        ENABLED = false;
    }

    public static void loggerOn() {
        ENABLED = true;
    }

    /**
     * A set that accepts every add and returns true, yet stays empty: size 0 and an iterator with
     * nothing in it.
     */
    private static class SetStub extends AbstractSet<String> {
        @Override
        public Iterator<String> iterator() {
            return EMPTY_ITERATOR;
        }

        @Override
        public boolean add(String s) {
            return true;
        }

        @Override
        public int size() {
            return 0;
        }
    }

    private static class LogExecutor implements Executor, ObjectFind {
        private final Executor executor;

        public LogExecutor(Executor executor) {
            this.executor = executor;
        }

        /**
         * Searches this wrapper first, then the wrapped executor, then delegates the lookup if the
         * executor supports ObjectFind. Otherwise it returns null.
         */
        @Override
        public <T> T find(Class<T> type) {
            if (type.isInstance(this)) return RU.cast(this);
            if (type.isInstance(executor)) return type.cast(executor);
            if (executor instanceof ObjectFind) {
                return ((ObjectFind) executor).find(type);
            }
            return null;
        }

        @Override
        public <T> T find(CTypeI<T> type) {
            if (type.isInstance(this)) return RU.cast(this);
            if (type.isInstance(executor)) return type.cast(executor);
            if (executor instanceof ObjectFind) {
                return ((ObjectFind) executor).find(type);
            }
            return null;
        }

        /**
         * execute runs on the submitting thread, so its stack decides whether there is context to
         * carry. With none, the task runs plainly, and throwables go to Log.error and RU.error.
         * With context, only Log.error is called and the throwable is swallowed.
         */
        @Override
        public void execute(Runnable command) {
            Deque<LNode> q = stack.get();
            if (q == null || q.isEmpty()) {
                executor.execute(() -> {
                    try {
                        command.run();
                    } catch (Throwable e) {
                        Log.error(e);
                        RU.error(e);
                    }
                });
            } else {
                // The top is read here on the submitting thread and pushed on the worker thread.
                LNode nn = get();
                executor.execute(() -> {
                    // The push happens before try, so the pop in finally always matches a
                    // completed push.
                    push(nn);
                    try {
                        command.run();
                    } catch (Throwable e) {
                        Log.error(e);
                        return;
                    } finally {
                        pop(nn);
                    }
                });
            }

        }
    }

    /**
     * Runs the consumer with the node captured at wrap time pushed as context. equals and hashCode
     * follow the wrapped consumer, so wrapper.equals(raw) holds when raw.equals(raw) does, and
     * both hash alike.
     */
    private static class AConsumerWrapper<T> implements AConsumer<T>, LogWrapper {
        private final LNode l;
        private final AConsumer<T> t;

        public AConsumerWrapper(LNode l, AConsumer<T> t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof AConsumerWrapper)
                return t.equals(((AConsumerWrapper) obj).t);
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void accept2(T v) throws Throwable {
            // The pop in finally restores the caller's stack even if the consumer throws.
            push(l);
            try {
                t.accept(v);
            } finally {
                pop(l);
            }
        }
    }

    /**
     * Same pattern for two-argument consumers: identity follows the wrapped target, and the
     * captured node is current during the call.
     */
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
            if (obj instanceof ABiConsumerWrapper)
                return t.equals(((ABiConsumerWrapper) obj).t);
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void accept2(T v, T2 v2) throws Throwable {
            push(l);
            try {
                t.accept(v, v2);
            } finally {
                pop(l);
            }
        }


    }

    /**
     * Function wrapper. The result is returned after the pop in finally has run.
     */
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
            if (obj instanceof AFunctionWrapper)
                return t.equals(((AFunctionWrapper) obj).t);
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public R apply2(T v) throws Throwable {

            push(l);
            try {
                return t.apply(v);
            } finally {
                pop(l);
            }

        }


    }

    /**
     * Runnable wrapper, used by wrap(ARunnable) and by wrapRunnable with a node built from data.
     */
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
            if (obj instanceof ARunnableWrapper)
                return t.equals(((ARunnableWrapper) obj).t);
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void run2() throws Throwable {
            push(l);
            try {
                t.run();
            } finally {
                pop(l);
            }

        }
    }

    /**
     * Supplier wrapper created by wrapSupplier. The captured node is current while the supplier
     * runs.
     */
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
            if (obj instanceof ASupplierWrapper)
                return t.equals(((ASupplierWrapper) obj).t);
            return obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public T get2() throws Exception {
            push(l);
            try {
                return t.get();
            } finally {
                Log.pop(l);
            }


        }
    }

}
