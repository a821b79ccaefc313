/*
 * Exercises the AString text builder and HexUtils. AString cases cover per-class renderers, lists
 * and arrays joined with commas, both ToString override styles, ANSI colour codes, a length limit,
 * and Dates rendering the same text from eight threads at once. The hex cases check a round trip
 * between bytes and uppercase hex text, and the byte order used when an int is encoded.
 */
package io.aether.utils;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

class AStringTest {
    record Point(int x, int y) {
    }

    @Test
    void buildWithRenderersAndColours() {
        // The renderer is registered through a static call, so it is not tied to one builder and
        // every later Point added as an Object is rendered this way.
        AString.addRenderer(Point.class, (p, s) -> s.add("P(").add(p.x()).add(",").add(p.y()).add(")"));
        ToString modern = new ToString() {
            @Override
            public AString toAString(AString sb) {
                return sb.add("modern");
            }
        };
        // The older override form is reached through toAString and toString2 as well.
        ToString older = new ToString() {
            @Override
            public void toString(AString sb) {
                sb.add("older");
            }
        };
        AString s = AString.of()
                .add((Object) new Point(1, 2)).add(' ')
                .add(List.of(1, 2)).add(' ')
                .add(new int[]{3, 4}).add(' ')
                .add(modern).add(' ').add(older).add(' ')
                .add(new char[]{'a', 'b', 'c'}, 1, 2);
        // The last add takes offset 1 and count 2 of {'a','b','c'}, which is why the text ends in
        // "bc".
        assertEquals("P(1,2) 1,2 3,4 modern older bc", s.toString());
        assertEquals("older", older.toString2());
        // A class that declares no interface takes its superclass's renderer.
        assertEquals("IllegalArgumentException(bad)", AString.of().add((Object) new IllegalArgumentException("bad")).toString());
        assertEquals("\u001b[31mred\u001b[0m", AString.of().color(AString.Color.RED).add("red").styleClear().toString());
        // A limit of 7 keeps four characters and appends three dots, so the result is exactly
        // seven characters long.
        assertEquals("abcd...", AString.of().limit(7).add("abcdefghij").toString());
        assertEquals("true,false", AString.of().add((Object) new boolean[]{true, false}).toString());
    }

    @Test
    void datesRenderFromManyThreads() throws Exception {
        Date[] dates = new Date[64];
        String[] expected = new String[dates.length];
        for (int i = 0; i < dates.length; i++) {
            // The dates are 7,777,777,777 ms apart, and each expected string is rendered once on
            // this thread before any worker starts.
            dates[i] = new Date(i * 7_777_777_777L);
            expected[i] = AString.of().add((Object) dates[i]).toString();
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Each of the eight workers renders 5000 dates, cycling through all 64, and returns
            // false at the first text that differs from the single-threaded result.
            results.add(pool.submit(() -> {
                for (int n = 0; n < 5000; n++) {
                    int i = n % dates.length;
                    if (!expected[i].equals(AString.of().add((Object) dates[i]).toString())) return false;
                }
                return true;
            }));
        }
        for (Future<Boolean> r : results) assertTrue(r.get());
        pool.shutdown();
    }

    @Test
    void hex() {
        byte[] b = {0x1F, (byte) 0xA0, 0};
        assertEquals("1FA000", HexUtils.toHexString(b));
        assertArrayEquals(b, HexUtils.hexToBytes("1FA000"));
        char[] c = new char[8];
        HexUtils.toHexString(0x12345678, c, 0);
        // Inside each byte the high nibble comes first, so the low byte 0x78 is written as "78".
        assertEquals("78563412", new String(c), "least significant byte first");
    }

    @Test
    void hexToBytesReadsLowercase() {
        assertArrayEquals(HexUtils.hexToBytes("1FA0"), HexUtils.hexToBytes("1fa0"));
    }
}
