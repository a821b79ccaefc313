package io.aether.utils.streams;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class StreamsTest {

    @Test
    void bufferedGatesDeliverAndApplyBackPressure() {
        List<String> received = new ArrayList<>();
        AtomicBoolean busy = new AtomicBoolean();
        AtomicInteger calls = new AtomicInteger();
        FGate<String, String> producer = FGate.of(new OfConsumer<String, String>(v -> {
        }, "producer"));
        GateI<String> consumer = producer.outSide().buffer().toConsumerValue("consumer", v -> {
            calls.incrementAndGet();
            if (busy.get()) {
                v.reject(this);
            } else {
                received.add(v.data());
                v.success(this);
            }
        });

        producer.inSide.send(Value.of("a"));
        assertEquals(List.of("a"), received);

        busy.set(true);
        producer.inSide.send(Value.of("b"));
        producer.inSide.send(Value.of("c"));
        // "b" was rejected, so the buffer blocks and holds "c" back without offering it.
        assertEquals(2, calls.get());
        assertEquals(List.of("a"), received);

        busy.set(false);
        consumer.sendRequestData();
        assertEquals(3, received.size());
        assertTrue(received.containsAll(List.of("b", "c")));
    }

    @Test
    void rejectedAndSettledValues() {
        AtomicBoolean rejected = new AtomicBoolean();
        FGate<String, String> unlinked = FGate.of(new OfConsumer<String, String>(v -> {
        }, "x"));
        unlinked.inSide.send(Value.of("lost").onReject((o, id) -> rejected.set(true)));
        assertTrue(rejected.get());

        // A packet made of chunks settles every chunk with its own outcome.
        List<String> settled = new ArrayList<>();
        Value<String> a = Value.of("a", o -> settled.add("a ok"));
        Value<String> b = Value.of("b").onReject((o, id) -> settled.add("b rejected"));
        Value.of("ab", false, List.of(a, b.onSuccess(o -> settled.add("b ok")))).success(this);
        Value.of("ab", false, List.of(b)).reject(this);
        assertEquals(List.of("a ok", "b ok", "b rejected"), settled);

        AtomicInteger mapped = new AtomicInteger();
        Value<Integer> len = Value.of("abc").map(s -> {
            mapped.incrementAndGet();
            return s.length();
        });
        assertEquals(0, mapped.get());
        assertEquals(3, len.data());
        assertEquals(3, len.data());
        assertEquals(1, mapped.get());
    }
}
