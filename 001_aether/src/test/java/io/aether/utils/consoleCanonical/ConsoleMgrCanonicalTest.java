/*
 * Drives ConsoleMgrCanonical, which turns command-line words into calls on an object. Method names
 * are written in kebab case, and arguments come as positional words or --name options with
 * defaults from Optional. The cases also cover nested APIs, futures awaited for their value, file
 * output, and errors reported through the returned future.
 */
package io.aether.utils.consoleCanonical;

import io.aether.utils.futures.ARFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

public class ConsoleMgrCanonicalTest {
    public static class Calc {
        public int addAll(int[] values) {
            return Arrays.stream(values).sum();
        }

        public String greet(String name, @ConsoleMgrCanonical.Alias("times") @ConsoleMgrCanonical.Optional("1") int times,
                            @ConsoleMgrCanonical.Alias("sep") @ConsoleMgrCanonical.Optional(" ") String sep) {
            return String.join(sep, Collections.nCopies(times, "hi " + name));
        }

        public ARFuture<String> upper(String s) {
            return ARFuture.of(s.toUpperCase());
        }

        @ConsoleMgrCanonical.Api
        public Calc nested() {
            return this;
        }

        public void fail() {
            throw new IllegalStateException("failed");
        }
    }

    private static Object run(String... args) {
        // Each run uses a fresh Calc and blocks on the result with a limit of 5000.
        return new ConsoleMgrCanonical(args).execute(new Calc()).get(5000);
    }

    @Test
    void argumentsBecomeCalls(@TempDir Path dir) throws Exception {
        // addAll is reached as add-all, and "1,2,3" fills the int[] parameter, giving 1 + 2 + 3 =
        // 6.
        assertEquals(6, run("add-all", "1,2,3"));
        assertEquals("hi bob hi bob", run("greet", "bob", "--times", "2"));
        // Option names match in any case; values stay as typed.
        assertEquals("hi BobABhi Bob", run("greet", "Bob", "--SEP=AB", "--times=2"));
        // nested carries Api, so the words after it form a command on the Calc it returns.
        assertEquals("hi ann", run("nested", "greet", "ann"));
        assertEquals("X", run("upper", "x"));

        Path out = dir.resolve("out.json");
        // The result is written as JSON, so the string keeps its quotes in the file.
        run("greet", "--file-out", out.toString(), "--file-out-format", "json", "zed");
        assertEquals("\"hi zed\"", Files.readString(out));
    }

    @Test
    void failuresAndUnknownCommands() {
        ARFuture<Object> f = new ConsoleMgrCanonical("fail").execute(new Calc());
        assertInstanceOf(IllegalStateException.class, f.getError());
        // A required parameter with no word left fails the future instead of throwing.
        f = new ConsoleMgrCanonical("upper").execute(new Calc());
        assertTrue(f.getError().getMessage().startsWith("Value is not specified for: "), f.getError().getMessage());
        // An unknown command prints the help and completes without a value.
        assertNull(run("no-such-command"));
        assertNull(run());
    }
}
