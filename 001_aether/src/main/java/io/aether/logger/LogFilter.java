/*
 * Holds two composable rules: a predicate that decides which nodes pass, and a drop predicate that
 * hides individual fields from a node's view. Both are swapped with compare-and-set loops, so each
 * added rule wraps the previous one without losing concurrent additions. The predicate chain is an
 * AND of every rule added by filter, with not, regex, level and aggregate rules built on it; the
 * drop chain is an OR. Exceptions thrown by a rule are logged and never escape into the logging
 * path.
 */
package io.aether.logger;

import io.aether.utils.CTypeI;
import io.aether.utils.interfaces.A3Predicate;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.APredicate;

import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class LogFilter {
    private static final VarHandle DROP_UPDATER = CTypeI.of(LogFilter.class).getFieldVarHandle("dropFields");
    private static final VarHandle PRED_UPDATER = CTypeI.of(LogFilter.class).getFieldVarHandle("predicate");
    /**
     * Both fields start as stubs, no field dropped and every node passing, and are only replaced
     * whole through the VarHandles.
     */
    volatile A3Predicate<LNode, String, Object> dropFields = A3Predicate.FALSE_STUB();
    volatile APredicate<LNode> predicate = APredicate.TRUE_STUB();

    /**
     * Returns a view over node whose own storage is empty, so every field is read through the
     * wrapped node and checked against the drop rule.
     */
    public LNode dropFields(LNode node) {
        if (dropFields == A3Predicate.TRUE_STUB()) return node;
        return new LNode(node) {
            protected Object get0(String key) {
                return null;
            }

            protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {

            }

            // The visited set stops lookups from looping through a node already seen; for a
            // visible key the original value is returned, for a dropped one null.
            public Object get(String key, Set<LNode> old) {
                if (old.add(node)) {
                    var v = node.get(key);
                    if (LogFilter.this.dropFields.test2(node, key, v)) {
                        return null;
                    }
                    return v;
                }
                return null;
            }

            // Enumerates the fields as the base class does, skipping each pair the drop rule
            // matches.
            public void foreach(Set<String> exclude, ABiConsumer<String, Object> c) {
                super.foreach(exclude, (k, v) -> {
                    if (LogFilter.this.dropFields.test(node, k, v)) return;
                    c.accept(k, v);
                });
            }

            @Override
            protected int count0() {
                return 0;
            }
        };
    }

    /**
     * A field is dropped when either the previous rule or p matches it; a rule that throws is
     * logged and counts as not matching.
     */
    public LogFilter drop(A3Predicate<LNode, String, Object> p) {
        for (; ; ) {
            var o = dropFields;
            if (DROP_UPDATER.compareAndSet(this, o, new A3Predicate<LNode, String, Object>() {
                @Override
                public boolean test2(LNode value1, String value2, Object value3) {
                    try {
                        if (o.test(value1, value2, value3)) {
                            return true;
                        }
                    } catch (Exception e) {
                        Log.error(e);
                    }
                    try {
                        if (p.test(value1, value2, value3)) {
                            return true;
                        }
                    } catch (Exception e) {
                        Log.error(e);
                    }
                    return false;
                }
            })) return this;
        }
    }
    public LogFilter dropKey(String keyName) {
        this.drop((n, k, v) -> k.equals(keyName));
        return this;
    }

    public LogFilter dropValueContains(String text) {
        // Only String values are checked, so a matching number or node value is kept.
        this.drop((n, k, v) -> v instanceof String && ((String) v).contains(text));
        return this;
    }




    public LogFilter not(String text) {
        this.not(n -> n.toString().contains(text));
        return this;
    }

    public LogFilter filter(String text) {
        this.filter(n -> n.toString().contains(text));
        return this;
    }

    /**
     * Adds the negation of predicate as one more AND-ed rule.
     */
    public LogFilter not(APredicate<LNode> predicate) {
        this.filter(n -> !predicate.test(n));
        return this;
    }

    /**
     * Clears every pass rule, aggregators included, but leaves the drop rule untouched.
     */
    public LogFilter reset() {
        predicate = APredicate.TRUE_STUB();
        return this;
    }
    /**
     * asMatchPredicate needs the whole toString text to match, not just a part of it.
     */
    public LogFilter filterRegex(String expr) {
        var p = Pattern.compile(expr).asMatchPredicate();
        this.filter(n -> p.test(n.toString()));
        return this;
    }
    public LogFilter notRegex(String expr) {
        var p = Pattern.compile(expr).asMatchPredicate();
        this.not(n -> p.test(n.toString()));
        return this;
    }

    /**
     * Each level switch adds a rule that rejects nodes whose logLevel check against that level
     * holds.
     */
    LogFilter debugOff() {
        this.not(n -> n.check("logLevel", Log.Level.DEBUG));
        return this;
    }

    LogFilter traceOff() {
        this.not(n -> n.check("logLevel", Log.Level.TRACE));
        return this;
    }

    LogFilter infoOff() {
        this.not(n -> n.check("logLevel", Log.Level.INFO));
        return this;
    }

    LogFilter warnOff() {
        this.not(n -> n.check("logLevel", Log.Level.WARN));
        return this;
    }

    LogFilter errorOff() {
        this.not(n -> n.check("logLevel", Log.Level.ERROR));
        return this;
    }

    /**
     * Every call wraps the previous chain, so a node must pass all rules added so far.
     */
    public LogFilter filter(APredicate<LNode> predicate) {
        for (; ; ) {
            var old = this.predicate;
            if (PRED_UPDATER.compareAndSet(this, old, new APredicate<LNode>() {
                Exception errorFlag;

                @Override
                public boolean test2(LNode n) {
                    // After any rule in this link has thrown once, the link passes every node and
                    // stops evaluating.
                    if (errorFlag != null) return true;
                    try {
                        if (!old.test(n)) {
                            return false;
                        }
                    } catch (Exception e) {
                        if (errorFlag == null) {
                            errorFlag = e;
                            Log.error("logger filter exception", e);
                        } else {
                            errorFlag = e;
                        }
                    }
                    try {
                        // A failure in the old chain is logged and then ignored, leaving the
                        // decision to the new rule; a failure in the new rule lets the node
                        // through.
                        if (predicate.test(n)) {
                            return true;
                        }
                    } catch (Exception e) {
                        if (errorFlag == null) {
                            errorFlag = e;
                            Log.warn("logger filter exception", e);
                        } else {
                            errorFlag = e;
                        }
                        return true;
                    }
                    return false;
                }
            })) return this;
        }
    }

    /**
     * Each call creates a separate aggregator with its own flush thread and adds it as one more
     * pass rule.
     */
    public LogFilter aggregate(List<String> matchKeys, List<String> diffKeys, long windowMs) {
        var aggregator = new LogAggregator(matchKeys, diffKeys, windowMs);
        this.filter(aggregator);
        return this;
    }
}
