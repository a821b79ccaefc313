/*
 * Tests Flow, a single-pass iterator with lazy map and filter. It covers primitive variants for
 * int, long, short, byte and boolean, and terminal operations such as toList, toMap, join, count
 * and toArray.
 */
package io.aether.utils.flow;

import io.aether.utils.AString;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class FlowTest {

    @Test
    void objectAndPrimitiveFlows() {
        assertEquals(List.of("A", "C"), Flow.flow("a", "b", "c").filter(s -> !s.equals("b")).map(String::toUpperCase).toList());
        // toMap takes the length as the key, so "a" goes under 1 and "bb" under 2.
        assertEquals(Map.of(1, "a", 2, "bb"), Flow.flow(List.of("a", "bb")).toMap(String::length, s -> s));
        assertEquals("1, 2, 3", Flow.flow(List.of(1, 2, 3)).join(", "));
        // An empty flow still gets the prefix and the suffix.
        assertEquals("<>", Flow.flow(new String[0]).join(",", "<", ">"));

        AString sb = AString.of();
        // This join appends to the given AString, with "-" between the elements.
        Flow.flow(new int[]{4, 5, 6}).join(sb, "-");
        assertEquals("4-5-6", sb.toString());
        assertEquals(3, Flow.flow(3).count());
        assertEquals(2, Flow.flow(IntArrayList.of(7, 8)).count());
        assertArrayEquals(new long[]{2, 4}, Flow.flow(List.of(1L, 2L)).mapToLong(v -> v * 2).toArray());
        assertArrayEquals(new long[]{9, 8}, Flow.flow(LongArrayList.of(9, 8)).toArray());
        assertArrayEquals(new long[]{1}, Flow.flow(new long[]{1}).toArray());
        var shorts = Flow.flow(new short[]{3});
        assertEquals(3, shorts.nextShort());
        assertFalse(shorts.hasNext());
        var bytes = Flow.flow(new byte[]{1, 2});
        assertEquals(1, bytes.nextByte());
        assertEquals(2, bytes.nextByte());
        var bools = Flow.flow(List.of("", "x")).mapToBoolean(String::isEmpty);
        assertTrue(bools.nextBoolean());
        assertFalse(bools.nextBoolean());
    }

    @Test
    void lazyAndReadOnce() {
        AtomicInteger calls = new AtomicInteger();
        Flow<Integer> f = Flow.flow(List.of(1, 2, 3).iterator()).map(v -> {
            calls.incrementAndGet();
            return v;
        });
        assertEquals(0, calls.get(), "map is lazy");
        // Pulling one element runs the mapper once, and toList then maps the remaining two.
        assertEquals(1, f.next());
        assertEquals(List.of(2, 3), f.toList());
        assertTrue(f.toList().isEmpty(), "a drained flow stays empty");
        // Three calls in total: one for next, two for the first toList, and none for the empty
        // second one.
        assertEquals(3, calls.get());
    }
}
