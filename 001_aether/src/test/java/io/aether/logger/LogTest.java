/*
 * Tests the Log facade. It covers messages with key/value fields, levels, context nodes pushed on
 * the current thread and carried to other threads, listener filters that drop messages or fields,
 * and an aggregating filter that merges repeats within a window. It also covers the node stack's
 * misuse checks and the printers. Each test collects only nodes tagged with its own test value, so
 * tests sharing the global log do not see each other's output.
 */
package io.aether.logger;

import io.aether.utils.AString;
import io.aether.utils.interfaces.ARunnable;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class LogTest {
    /**
     * Collects the nodes of this test only (marked by key "test").
     */
    private static AutoCloseable listen(String test, LogFilter filter, List<LNode> out) {
        // The listener's filter admits only nodes whose test field matches. The per-test filter
        // then runs inside the callback, and dropFields strips keys before the node is stored.
        return Log.addListener(new LogFilter().filter(n -> test.equals(n.get("test"))), n -> {
            if (filter.predicate.test(n)) out.add(filter.dropFields(n));
        });
    }

    @Test
    void levelsContextFiltersAndPrinter() throws Exception {
        List<LNode> got = new CopyOnWriteArrayList<>();
        // The context below supplies test=levels, so only the lines logged inside it are captured.
        try (var l = listen("levels", new LogFilter().not("noise").dropKey("secret"), got)) {
            try (var c = Log.of("test", "levels", "req", 7).context()) {
                Log.info("hello $name", "name", "bob", "secret", "pw");
                Log.warn("noise here");
                Log.error("failed", new IllegalStateException("bad"));
                Log.debug("d");
                Log.trace("t");
            }
            Log.info("outside context");
        }
        // Four nodes remain: hello, error, debug and trace. The noise line is filtered out, and
        // the line outside the context has no test field.
        assertEquals(4, got.size());
        LNode hello = got.get(0);
        assertEquals(Log.Level.INFO, hello.get(Log.LEVEL));
        assertEquals(7, (int) hello.get("req"), "context values are inherited");
        assertFalse(hello.toMap().containsKey("secret"), "dropped from the listed fields by the filter");
        assertTrue(hello.toString().contains("hello bob"), hello.toString());
        assertEquals(Log.Level.ERROR, got.get(1).get(Log.LEVEL));
        assertEquals(List.of(Log.Level.DEBUG, Log.Level.TRACE), List.of(got.get(2).get(Log.LEVEL), got.get(3).get(Log.LEVEL)));

        LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{LogPrinter.col(Log.MSG), LogPrinter.splitter("|"), LogPrinter.colAll()},
                new LogFilter().filter(n -> false));
        // The printer's own filter rejects every node, and printNode is called directly on the
        // captured node. The MSG column shows the unexpanded template, then the splitter, then all
        // fields.
        String row = printer.printNode(AString.of(), hello).toString();
        printer.close();
        assertTrue(row.startsWith("hello $name|{"), row);
        assertTrue(row.contains("name=\"bob\""), row);
    }

    @Test
    void contextCarriedToOtherThreads() throws Exception {
        List<LNode> got = new CopyOnWriteArrayList<>();
        try (var l = listen("threads", new LogFilter(), got)) {
            LNode ctx;
            ARunnable wrapped;
            try (var c = Log.of("test", "threads", "conn", "A").context()) {
                // createContext captures the context for a plain Thread, while wrap binds it into
                // the runnable. Both run only after this try block has closed the context.
                ctx = Log.createContext();
                wrapped = Log.wrap(() -> {
                    Log.info("wrapped");
                });
            }
            Thread t1 = new Thread(() -> {
                try (var c = Log.context(ctx)) {
                    Log.info("in context");
                }
            });
            Thread t2 = new Thread(wrapped);
            t1.start();
            t2.start();
            t1.join();
            t2.join();
        }
        // Both threads log conn=A even though the main thread closed the context before they
        // started.
        assertEquals(2, got.size());
        for (LNode n : got) assertEquals("A", n.get("conn"));
    }

    @Test
    void aggregatorMergesRepeats() throws Exception {
        List<LNode> got = new CopyOnWriteArrayList<>();
        try (var l = listen("agg", new LogFilter().aggregate(List.of(Log.MSG), List.of(), 100), got)) {
            // Three equal messages and one distinct message arrive within the aggregation window
            // of 100.
            for (int i = 0; i < 3; i++) Log.info("repeated", "test", "agg");
            Log.info("once", "test", "agg");
            assertTrue(got.isEmpty(), "held during the window");
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
            while (got.size() < 2 && System.nanoTime() < end) Thread.sleep(10);
            Thread.sleep(300); // a line is not fired again in later windows
        }
        assertEquals(2, got.size());
        LNode repeated = got.get(0).get(Log.MSG).equals("repeated") ? got.get(0) : got.get(1);
        // The two output nodes have no fixed order, so the repeated one is picked by message
        // before its count of 3 is checked.
        assertEquals(3, (int) repeated.get(Log.LOG_COUNT));
    }

    @Test
    void stackMisuseIsRejected() {
        LNode a = Log.of("k", 1);
        LNode b = Log.of("k", 2);
        Log.push(a);
        // The head is removed either way; the mismatch is reported.
        assertThrows(IllegalStateException.class, () -> Log.pop(b));
        // push refuses a null node.
        assertThrows(IllegalStateException.class, () -> Log.push(null));
    }

    @Test
    void aggregatorKeepsGroupsWithEqualHashApart() throws Exception {
        List<LNode> got = new CopyOnWriteArrayList<>();
        try (var l = listen("aggHash", new LogFilter().aggregate(List.of(Log.MSG), List.of(), 100), got)) {
            Log.info("Aa", "test", "aggHash"); // "Aa" and "BB" have the same hashCode
            Log.info("BB", "test", "aggHash");
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
            while (got.size() < 2 && System.nanoTime() < end) Thread.sleep(10);
            Thread.sleep(300);
        }
        assertEquals(2, got.size());
        // Each message forms its own group with a count of 1, despite the equal hashes.
        for (LNode n : got) assertEquals(1, (int) n.get(Log.LOG_COUNT));
    }

    @Test
    void plainConsoleReturnsTheInstalledPrinter() {
        LogPrinter p = Log.printConsoleColored(new LogFilter().filter(n -> false));
        assertNotNull(p);
        // printPlainConsole returns the printer already installed by printConsoleColored instead
        // of a new one.
        assertSame(p, Log.printPlainConsole(new LogFilter()));
    }
}
