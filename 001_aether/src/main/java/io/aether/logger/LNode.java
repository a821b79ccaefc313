package io.aether.logger;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.ToString;
import io.aether.utils.interfaces.ABiConsumer;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import java.lang.ref.Reference;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Log Node (Context)
 *  node-based linked stack local context
 *  {@link #of(Object...)} key-value pairs OR {@link #of(LNode...)}
 *  {@link #add(Object...)} inherit
 *  {@link #context()} autoclose for {@link #toString} {@link #error} etc
 */
public abstract class LNode implements ToString {

    /**
     * unique id
     */
    public final long id = Log.ID_COUNTER.getAndIncrement();

    /**
     * parent node
     */
    public final LNode parent;

    /**
     * instantiate node with parent for inheritance
     *
     * @param parent parent
     */
    public LNode(LNode parent) {
        this.parent = parent;
    }

    /**
     * @param testData testedData
     * @return Check is contains
     * @throws NullPointerException if testData == null
     */
    public boolean msgContains(String testData) {
        // A null testData throws only when the message is non-blank; otherwise false is returned
        // first.
        String m = getMsg();
        if(m == null || !contains("logMessage") || m.isBlank()) return false;
        return m.contains(testData);
    }

    /**
     * create child node for relations
     * entry points for use this object
     *
     * @param data data key-value pairs
     * @return new child Node
     */
    public LNode add(Object... data) {
        return of2(this, data);
    }

    /**
     * create child node for relations
     *
     * @param data LNode data
     * @return new child Node
     */
    public LNode add(LNode data) {
        return of2(this, data);
    }

    /**
     * Shared no-op node returned when logging is disabled. Every add, log and level call on it
     * returns EMPTY, so a chain started from a disabled call stays silent. It has no values and
     * counts 0.
     */
    public static final LNode EMPTY = new LNode(null) {
        public int count0() {
            return 0;
        }

        protected Object get0(String key) {
            return null;
        }

        protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {
        }

        @Override
        public LNode add(Object... data) {
            return EMPTY;
        }

        @Override
        public LNode add(LNode data) {
            return EMPTY;
        }

        @Override
        public LNode add(LNode... data) {
            return EMPTY;
        }

        @Override
        public LNode addMap(Map<String, ?> vals) {
            return EMPTY;
        }

        @Override
        public LNode add(String[] keys, Object[] vals) {
            return EMPTY;
        }

        @Override
        public void log(LNode node) {

        }

        @Override
        public LNode trace(String msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode trace(ToString msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode trace(String msg, LNode... data) {
            return EMPTY;
        }

        @Override
        public LNode trace(String msg, LNode data) {
            return EMPTY;
        }

        @Override
        public LNode debug(String msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode debug(ToString msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode debug(String msg, LNode... data) {
            return EMPTY;
        }

        @Override
        public LNode debug(String msg, LNode data) {
            return EMPTY;
        }

        @Override
        public LNode info(String msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode info(ToString msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode info(String msg, LNode... data) {
            return EMPTY;
        }

        @Override
        public LNode info(String msg, LNode data) {
            return EMPTY;
        }

        @Override
        public LNode warn(String msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode warn(ToString msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode warn(String msg, LNode... data) {
            return EMPTY;
        }

        @Override
        public LNode warn(String msg, LNode data) {
            return EMPTY;
        }

        @Override
        public LNode warn(String msg, Throwable throwable, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode error(String msg, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode error(String msg, Throwable throwable, Object... data) {
            return EMPTY;
        }

        @Override
        public LNode error(Throwable throwable, Object... data) {
            return EMPTY;
        }
    };

    /**
     * create child node for relations
     * entry points for use this object
     *
     * @param data LNode data
     * @return new child Node
     */
    public LNode add(LNode... data) {
        return of2(this, data);
    }

    /**
     * create child node for relations
     * entry points for use this object
     *
     * @param vals data map key-value
     * @return new child Node
     */
    public LNode addMap(Map<String, ?> vals) {
        return ofMap(this, vals);
    }

    /**
     * create child node for relations
     * entry points for use this object
     *
     * @param keys data keys
     * @param vals data values
     * @return new child Node
     */
    public LNode add(String[] keys, Object[] vals) {
        return of2(this, keys, vals);
    }

    /**
     * try-resources for node stack
     */
    public interface AutoCloseable extends java.lang.AutoCloseable {
        /**
         * close node and remove from context stack
         */
        void close();

        /**
         * node instance
         *
         * @return System returned node
         */
        LNode node();
    }

    /**
     * @return auto-closed LNode stack context
     */
    public AutoCloseable context() {
        // Push happens now and pop only on close(), so this is meant for try-with-resources. The
        // pop is given this node.
        Log.push(this);
        return new AutoCloseable() {
            @Override
            public void close() {
                Log.pop(LNode.this);
            }

            @Override
            public LNode node() {
                return LNode.this;
            }
        };
    }

    @Override
    public AString toAString(AString sb) {
        Log.Level l = getCast("logLevel");
        if (l != null) {
            sb.add((Object) get("logLevel"))
                    .add(" ");
        }

        // The message substitution adds every key it used to this set. Those keys, plus level and
        // message, are then left out of the trailing key list so nothing prints twice.
        var exclude = new HashSet<String>();

        exclude.add("logLevel");
        exclude.add("logMessage");

        printMessage(sb, exclude, null, null);

        sb.add(" ");
        // Each entry ends with ", ", so the output has a trailing separator.
        foreach(exclude, (k, v) -> {
            sb.add(k).add(" = ").add(v).add(", ");
        });

        return sb;
    }

    /**
     * get value
     *
     * @param key property key
     * @return value or null
     */
    protected abstract Object get0(String key);

    /**
     * get value
     *
     * @param key property key
     * @return value or null
     */
    public final <T> T get(String key) {
        // A value held through a Reference is unwrapped here. A null own value, including a
        // cleared reference, falls through to the parent, so a child can never mask a parent key
        // with null.
        Object val = get0(key);
        if (val instanceof Reference) val = ((Reference<?>) val).get();
        if (val != null) return (T) val;
        if (parent != null) return parent.get(key);
        return null;
    }

    /**
     * for key-values use  {@link #foreach foreach} for ensure no duplicates
     *
     * @param exclude Excluded keys
     * @param c       biConsumer(key, value)
     */
    protected abstract void foreach0(Set<String> exclude, ABiConsumer<String, Object> c);

    /**
     * iterate own and parent key-values, skipping keys already in exclude
     */
    public void foreach(Set<String> exclude, ABiConsumer<String, Object> c) {
        // Own values are visited before the parent's, and exclude is shared along the chain. A
        // child value therefore shadows the parent value for the same key, matching get().
        foreach0(exclude, c);
        if (parent != null) parent.foreach(exclude, c);
    }

    /**
     * count different properties but can layering and dup
     *
     * @return number of properties
     */
    protected abstract int count0();

    /**
     * count different properties but can layering and dup
     *
     * @return number of properties
     */
    public int count() {
        // This sums every layer, duplicates included. A key present in both child and parent
        // counts twice, so this is not the size of toMap().
        int res = count0();
        if (parent != null) res += parent.count();
        return res;
    }

    /**
     * is properties is empty
     *
     * @return true if no one properties
     */
    public boolean isEmpty() {
        return count() == 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * collect self and parents properties
     * keys and values
     *
     * @return ObjectArrayMap
     */
    public Map<String, Object> toMap() {
        // The map is filled child first, and shadowed parent keys are skipped through the set.
        var map = new Object2ObjectArrayMap<String, Object>();
        var s = new HashSet<String>();
        foreach(s, map::put);
        return map;
    }

    /**
     * cast utility for get
     */
    public <T> T getCast(String key) {
        return RU.cast(get(key));
    }

    /**
     * check is key exists
     */
    public boolean contains(String key) {
        return get(key) != null;
    }

    /**
     * get log message
     *
     * @return message as string
     */
    public String getMsg() {
        // A missing message comes back as the text "null", not as null.
        return String.valueOf((Object) get("logMessage"));
    }

    /**
     * get vars substituted message
     *
     * @return substituted and stringified message
     */
    public AString getMessage() {
        return getMessage(new HashSet<>());
    }

    /**
     * get vars substituted message
     *
     * @param keys collects the substituted keys
     * @return substituted stringified message
     */
    public AString getMessage(Set<String> keys) {
        var sb = AString.of();
        printMessage(sb, keys, null, null);
        return sb;
    }

    /**
     * output message with substituted vars
     */
    public void printMessage(AString w, Set<String> keys, String color, String defaultColor) {
        try {
            String msg = getCast("logMessage");
            if (msg == null) return;
            // Variables are resolved through get(), so values from parents are substituted too.
            // Every resolved name is recorded in keys.
            w.addVars(msg, k -> {
                String kk = k.toString();
                keys.add(k.toString());
                return this.get(kk);
            });
        } catch (Exception e) {
            w.add("error print message: ").addStackTrace(e);
        }
    }

    /**
     * @return SystemComponent key value
     */
    public Object getSystemComponent() {
        return get("SystemComponent");
    }

    /**
     * Check SystemComponent value
     *
     * @param val expected system component value
     * @return true if actual value equals expected
     */
    public boolean checkSystemComponent(Object val) {
        return Objects.equals(getSystemComponent(), val);
    }


    /**
     * @return has logLevel TRACE
     */
    public boolean isTrace() {
        // This is an exact level match, not a threshold; a DEBUG node is not isTrace().
        return check("logLevel", Log.Level.TRACE);
    }

    /**
     * @return has logLevel DEBUG
     */
    public boolean isDebug() {
        return check("logLevel", Log.Level.DEBUG);
    }

    /**
     * @return has logLevel INFO
     */
    public boolean isInfo() {
        return check("logLevel", Log.Level.INFO);
    }

    /**
     * @return has logLevel WARN
     */
    public boolean isWarn() {
        return check("logLevel", Log.Level.WARN);
    }

    /**
     * @return has logLevel ERROR
     */
    public boolean isError() {
        return check("logLevel", Log.Level.ERROR);
    }

    /**
     * compare key value with expected value
     */
    public boolean check(String key, Object value) {
        // A null key is looked up as the text "null".
        return Objects.equals(get(String.valueOf(key)), value);
    }

    /**
     * try to load exception from NODE keys: [exception]
     *
     * @return Throwable or null
     */
    public Throwable getException() {
        return (Throwable) getCast("exception");
    }

    /**
     * try to load logLevel from NODE keys: [logLevel]
     *
     * @return Level or null
     */
    public Log.Level getLevel() {
        return (Log.Level) getCast("logLevel");
    }

    /**
     * The most simple way for manual add generated node to logs
     *
     * @param node log node
     */
    public void log(LNode node) {
        // This fires the argument. The receiver's values are not added to it.
        if (!Log.ENABLED) return;
        Log.fire(node);
    }


    /**
     * Conditional debugging
     * use receiver as parent node, automatically add data
     *
     * @param msg  message
     * @param data data key-values
     * @return LNode instance
     */
    public LNode trace(ToString msg, Object... data) {
        return trace(msg.toString2(), data);
    }


    /**
     * Conditional debugging
     * use receiver as parent node, automatically add data
     *
     * @param msg  message
     * @param data LNode data
     * @return LNode instance
     */
    public LNode trace(String msg, LNode... data) {
        // An empty data array makes of2 return EMPTY itself. The call then resolves to the
        // single-LNode overload.
        return trace(msg, of2(EMPTY, data));
    }


    /**
     * Conditional debugging
     * use receiver as parent node, automatically add data
     *
     * @param msg  message
     * @param data LNode data
     * @return LNode instance
     */
    public LNode trace(String msg, LNode data) {
        // With logging disabled nothing is built or fired, and the shared EMPTY comes back.
        if (!Log.ENABLED) return EMPTY;
        // This is built on EMPTY through the static of2, not EMPTY.add, because EMPTY.add would
        // return EMPTY and lose the entries. The receiver becomes the parent only through add().
        LNode msgNode = of2(EMPTY,
                "logTime", System.currentTimeMillis(),
                "logLevel", Log.Level.TRACE,
                "logMessage", msg);
        // This goes through add(LNode...), so msgNode is searched before data. Its time, level and
        // message win over the same keys in data, and a null data node is skipped.
        var logNode = add(msgNode, data);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * Conditional debugging
     * use receiver as parent node, automatically add data
     *
     * @param msg  message
     * @param data data key-values
     * @return LNode instance
     */
    public LNode trace(String msg, Object... data) {
        if (!Log.ENABLED) return EMPTY;
        // The six fixed entries go ahead of the caller's pairs, and lookup returns the first
        // match. The caller's data therefore cannot override logTime, logLevel or logMessage. For
        // example, two caller pairs (four elements) give an array of 10. A null data array throws
        // here, and an odd-length one is rejected by of2.
        Object[] d2 = new Object[data.length + 6];
        d2[0] = "logTime";
        d2[1] = System.currentTimeMillis();
        d2[2] = "logLevel";
        d2[3] = Log.Level.TRACE;
        d2[4] = "logMessage";
        d2[5] = msg;
        System.arraycopy(data, 0, d2, 6, data.length);
        LNode logNode = add(d2);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * debugging
     *
     * @param msg  message
     * @param data key-values
     * @return LNode instance
     */
    public LNode debug(ToString msg, Object... data) {
        return debug(msg.toString2(), data);
    }

    /**
     * debugging
     *
     * @param msg  message
     * @param data key-values pairs
     * @return LNode instance
     */
    public LNode debug(String msg, Object... data) {
        if (!Log.ENABLED) return EMPTY;
        Object[] d2 = new Object[data.length + 6];
        d2[0] = "logTime";
        d2[1] = System.currentTimeMillis();
        d2[2] = "logLevel";
        d2[3] = Log.Level.DEBUG;
        d2[4] = "logMessage";
        d2[5] = msg;
        System.arraycopy(data, 0, d2, 6, data.length);
        LNode logNode = add(d2);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * debugging
     *
     * @param msg  message
     * @param data LNode data
     * @return LNode instance
     */
    public LNode debug(String msg, LNode... data) {
        return debug(msg, of2(EMPTY, data));
    }

    /**
     * debugging
     *
     * @param msg  message
     * @param data LNode data
     * @return LNode instance
     */
    public LNode debug(String msg, LNode data) {
        if (!Log.ENABLED) return EMPTY;
        LNode msgNode = of2(EMPTY,
                "logTime", System.currentTimeMillis(),
                "logLevel", Log.Level.DEBUG,
                "logMessage", msg);
        var logNode = add(msgNode, data);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * info
     *
     * @param msg  message
     * @param data key-values
     * @return LNode instance
     */
    public LNode info(ToString msg, Object... data) {
        return info(msg.toString2(), data);
    }

    /**
     * info
     *
     * @param msg  message
     * @param data key-values
     * @return LNode instance
     */
    public LNode info(String msg, Object... data) {
        if (!Log.ENABLED) return EMPTY;
        Object[] d2 = new Object[data.length + 6];
        d2[0] = "logTime";
        d2[1] = System.currentTimeMillis();
        d2[2] = "logLevel";
        d2[3] = Log.Level.INFO;
        d2[4] = "logMessage";
        d2[5] = msg;
        System.arraycopy(data, 0, d2, 6, data.length);
        LNode logNode = add(d2);
        Log.fire(logNode);
        return logNode;
    }

    /**
     * info
     *
     * @param msg  message
     * @param data LNode data
     * @return LNode instance
     */
    public LNode info(String msg, LNode... data) {
        return info(msg, of2(EMPTY, data));
    }

    /**
     * info
     *
     * @param msg  message
     * @param data LNode data
     * @return LNode instance
     */
    public LNode info(String msg, LNode data) {
        if (!Log.ENABLED) return EMPTY;
        var msgNode = of2(EMPTY,
                "logTime", System.currentTimeMillis(),
                "logLevel", Log.Level.INFO,
                "logMessage", msg);
        var logNode = add(msgNode, data);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * warn
     *
     * @param msg  message
     * @param data key-values
     * @return LNode instance
     */
    public LNode warn(ToString msg, Object... data) {
        return warn(msg.toString2(), data);
    }

    /**
     * warn
     *
     * @param msg  message
     * @param data key-values
     * @return LNode instance
     */
    public LNode warn(String msg, Object... data) {
        if (!Log.ENABLED) return EMPTY;
        Object[] d2 = new Object[data.length + 6];
        d2[0] = "logTime";
        d2[1] = System.currentTimeMillis();
        d2[2] = "logLevel";
        d2[3] = Log.Level.WARN;
        d2[4] = "logMessage";
        d2[5] = msg;
        System.arraycopy(data, 0, d2, 6, data.length);
        LNode logNode = add(d2);
        Log.fire(logNode);
        return logNode;
    }

    /**
     * warn
     *
     * @param msg  message
     * @param data LNode data
     * @return LNode instance
     */
    public LNode warn(String msg, LNode... data) {
        return warn(msg, of2(EMPTY, data));
    }


    /**
     * warn
     *
     * @param msg  message
     * @param data LNode data
     * @return LNode instance
     */
    public LNode warn(String msg, LNode data) {
        if (!Log.ENABLED) return EMPTY;
        LNode msgNode = of2(EMPTY,
                "logTime", System.currentTimeMillis(),
                "logLevel", Log.Level.WARN,
                "logMessage", msg);
        var logNode = add(msgNode, data);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * warn
     *
     * @param msg       message
     * @param throwable exception
     * @param data      key-values
     * @return LNode instance
     */
    public LNode warn(String msg, Throwable throwable, Object... data) {
        if (!Log.ENABLED) return EMPTY;
        // Eight fixed entries here, because exception sits before logMessage. For example, one
        // caller pair (two elements) gives an array of 10.
        var d2 = new Object[data.length + 8];
        d2[0] = "logTime";
        d2[1] = System.currentTimeMillis();
        d2[2] = "logLevel";
        d2[3] = Log.Level.WARN;
        d2[4] = "exception";
        d2[5] = throwable;
        d2[6] = "logMessage";
        d2[7] = msg;
        System.arraycopy(data, 0, d2, 8, data.length);

        LNode logNode = add(d2);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * error
     *
     * @param msg       message
     * @param throwable exception
     * @param data      key-values
     * @return LNode instance
     */
    public LNode error(String msg, Throwable throwable, Object... data) {
        if (!Log.ENABLED) return EMPTY;
        var d2 = new Object[data.length + 8];
        d2[0] = "logTime";
        d2[1] = System.currentTimeMillis();
        d2[2] = "logLevel";
        d2[3] = Log.Level.ERROR;
        d2[4] = "exception";
        d2[5] = throwable;
        d2[6] = "logMessage";
        d2[7] = msg;
        System.arraycopy(data, 0, d2, 8, data.length);

        LNode logNode = add(d2);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * @param msg  message
     * @param data key-values
     * @return LNode instance
     */
    public LNode error(String msg, Object... data) {
        if (!Log.ENABLED) return EMPTY;
        Object[] d2 = new Object[data.length + 6];
        d2[0] = "logTime";
        d2[1] = System.currentTimeMillis();
        d2[2] = "logLevel";
        d2[3] = Log.Level.ERROR;
        d2[4] = "logMessage";
        d2[5] = msg;
        System.arraycopy(data, 0, d2, 6, data.length);
        LNode logNode = add(d2);
        Log.fire(logNode);
        return logNode;
    }


    /**
     * @param throwable exception
     * @param data      key-values
     * @return LNode instance
     */
    public LNode error(Throwable throwable, Object... data) {
        // The message is taken from the throwable and may be null. A null throwable throws here.
        return error(throwable.getMessage(), throwable, data);
    }

    /**
     * output stacktrace starting with the inner call
     */
    public static void writeRootFirstStackTrace(AString w, Throwable e) {
        if (e == null) return;

        // 1. trace down to root cause
        Throwable root = e;
        // The loop stops on a self-referencing cause, so a throwable that is its own cause is
        // taken as the root.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }

        // 2. write the root cause class and message
        w.add(root.getClass().getSimpleName());
        if (root.getMessage() != null) {
            w.add(": ").add(root.getMessage());
        }

        // 3. write only filtered stack frames: method(SimpleClass.java:line)
        StackTraceElement[] stack = root.getStackTrace();
        // The cap counts filtered frames too, so fewer than 15 frames may be written.
        int limit = Math.min(stack.length, 15); // Limit number of lines to keep the log readable

        for (int i = 0; i < limit; i++) {
            StackTraceElement s = stack[i];

            // Simple filtering for common stack elements
            if (s.getClassName().startsWith("org.junit") ||
                    s.getClassName().startsWith("jdk") ||
                    s.getClassName().startsWith("java.lang")) {
                continue;
            }

            String fullClassName = s.getClassName();

            // With no dot, lastIndexOf gives -1, so the whole name is kept. Nested classes keep
            // their "$" part.
            String simpleClassName = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);

            w.add(" | ")
                    .add(s.getMethodName()).add("(")
                    .add(simpleClassName).add(".java:")
                    .add(String.valueOf(s.getLineNumber()))
                    .add(")");
        }

        // 4. Add the chain of exception classes from the original 'e' to 'root'
        if (e != root) {
            w.add(" | ");
            // This writes the chain from e down to, but not including, root. For example, A caused
            // by B caused by C prints "A -> B", since C was already written at the start.
            var current = e;
            while (current != root && current != null) {
                w.add(current.getClass().getSimpleName());
                current = current.getCause();
                if (current != root && current != null) {
                    w.add(" -> ");
                }
            }
        }
    }

    public static LNode of2(LNode parent, LNode... data) {
        if (data == null || data.length == 0) return parent;
        return new LNode(parent) {
            @Override
            protected Object get0(String key) {
                // Each n.get also searches that node's own parents. The first data node with a
                // non-null value wins, and this node's parent is consulted only after all data
                // nodes.
                for (var n : data) {
                    if (n == null) continue;
                    var r = n.get(key);
                    if (r != null) return r;
                }
                return null;
            }

            @Override
            protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {
                // n.foreach walks each data node's parents as well. With the shared exclude set,
                // keys reached earlier hide later ones.
                for (var n : data) {
                    if (n == null) continue;
                    n.foreach(exclude, c);
                }
            }

            @Override
            protected int count0() {
                // Each n.count() includes that node's parents, so shared ancestors and duplicate
                // keys are counted more than once.
                int c = 0;
                for (var n : data) {
                    if (n == null) continue;
                    c += n.count();
                }
                return c;
            }
        };
    }

    public static LNode of2(LNode parent, Object... data) {
        // No pairs returns the parent itself rather than a new node. Identity comparisons against
        // the result can therefore match the parent.
        if (data == null || data.length == 0) return parent;
        // Pairs are validated eagerly. An odd length or a null key throws
        // IllegalArgumentException, while a non-String key throws IllegalStateException.
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException("LNode.of data must be key-value pairs.");
        }
        for (int i = 0; i < data.length; i += 2) {
            if (data[i] == null) throw new IllegalArgumentException("LNode key cannot be null.");
            if (!(data[i] instanceof String)) {
                throw new IllegalStateException("LNode key must be a String.");
            }
        }


        // The node reads the data array it was given on every lookup, so later writes to that
        // array show through.
        return new LNode(parent) {
            @Override
            protected Object get0(String key) {
                for (int i = 0; i < data.length; i += 2) {
                    if (data[i].equals(key)) return data[i + 1];
                }
                return null;
            }

            @Override
            protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {
                // Keys go through the shared exclude set, so only the first occurrence is
                // reported. A duplicate key later in this node, or the same key in any parent
                // visited afterwards, is skipped.
                for (int i = 0; i < data.length; i += 2) {
                    String key = String.valueOf(data[i]);
                    if (exclude.add(key)) c.accept(key, data[i + 1]);
                }
            }

            @Override
            protected int count0() {
                return data.length / 2;
            }
        };
    }

    public static LNode ofMap(LNode parent, Map<String, ?> map) {
        // A null or empty map returns the parent itself. Otherwise the map is read on every
        // lookup, so later changes to it show through.
        if (map == null || map.isEmpty()) return parent;
        return new LNode(parent) {
            @SuppressWarnings("SuspiciousMethodCalls")
            @Override
            protected Object get0(String key) {
                return map.get(key);
            }

            @Override
            protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {
                for (var e : map.entrySet()) {
                    if (exclude.add(e.getKey())) c.accept(e.getKey(), e.getValue());
                }
            }

            @Override
            protected int count0() {
                return map.size();
            }
        };
    }

    public static LNode of2(LNode parent, String[] keys, Object[] vals) {
        // Two empty arrays return the parent itself. Mismatched arrays log a warning and return
        // EMPTY, so the result carries none of the parent's values.
        if (keys != null && vals != null && keys.length == 0 && vals.length == 0) return parent;
        if (keys == null || vals == null || keys.length == 0 || keys.length != vals.length) {
            Log.warn("bad node", "keys", keys, "vals", vals);
            return EMPTY;
        }
        return new LNode(parent) {
            @Override
            protected Object get0(String key) {
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i].equals(key)) return vals[i];
                }
                return null;
            }

            @Override
            protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {
                for (int i = 0; i < keys.length; i++) {
                    if (exclude.add(keys[i])) c.accept(keys[i], vals[i]);
                }
            }

            @Override
            protected int count0() {
                return keys.length;
            }
        };
    }

    public static LNode of(Object... data) {
        // The new node is parented on Log.get(), not on a given node.
        return of2(Log.get(), data);
    }

    public static LNode of(LNode... data) {
        return of2(Log.get(), data);
    }

    public static LNode ofMap(Map<String, ?> map) {
        return ofMap(Log.get(), map);
    }

    public static LNode of2(String[] keys, Object[] vals) {
        return of2(Log.get(), keys, vals);
    }
}
