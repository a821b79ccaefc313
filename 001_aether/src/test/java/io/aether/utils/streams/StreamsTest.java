/*
 * Tests the streams package on gates linked inside one thread. After a consumer rejects, a buffer
 * stops offering values until the consumer asks for data again. Values call their success and
 * reject callbacks, including per chunk, and Value.map is lazy. A BufferNode lets a close request
 * through despite an older block id, MapBase merges values per key and resends requests for
 * unresolved keys, and a Switcher retries a reject with a stale id before the final reject settles
 * the value.
 */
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
        // The producer's own consumer ignores its values; what is sent into inSide leaves through
        // outSide into the buffer below.
        FGate<String, String> producer = FGate.of(new OfConsumer<String, String>(v -> {
        }, "producer"));
        // While busy is set the consumer rejects, otherwise it records the data and confirms with
        // success. calls counts every offer, accepted or not.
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
        // sendRequestData tells the buffer the consumer is ready again, so both held values
        // arrive. containsAll leaves their order unchecked.
        consumer.sendRequestData();
        assertEquals(3, received.size());
        assertTrue(received.containsAll(List.of("b", "c")));
    }

    @Test
    void rejectedAndSettledValues() {
        AtomicBoolean rejected = new AtomicBoolean();
        FGate<String, String> unlinked = FGate.of(new OfConsumer<String, String>(v -> {
        }, "x"));
        // Nothing is linked to this gate's outside, and the test expects a value sent into it to
        // be rejected rather than kept.
        unlinked.inSide.send(Value.of("lost").onReject((o, id) -> rejected.set(true)));
        assertTrue(rejected.get());

        // A packet made of chunks settles every chunk with its own outcome.
        List<String> settled = new ArrayList<>();
        Value<String> a = Value.of("a", o -> settled.add("a ok"));
        Value<String> b = Value.of("b").onReject((o, id) -> settled.add("b rejected"));
        // Succeeding the packet "ab" succeeds each chunk, giving "a ok" and "b ok". Rejecting a
        // packet that holds b on the next line reaches b's reject handler, which makes the third
        // entry.
        Value.of("ab", false, List.of(a, b.onSuccess(o -> settled.add("b ok")))).success(this);
        Value.of("ab", false, List.of(b)).reject(this);
        assertEquals(List.of("a ok", "b ok", "b rejected"), settled);

        AtomicInteger mapped = new AtomicInteger();
        // map defers the function: it has not run before data() is called, and the two data()
        // calls below run it only once between them.
        Value<Integer> len = Value.of("abc").map(s -> {
            mapped.incrementAndGet();
            return s.length();
        });
        assertEquals(0, mapped.get());
        assertEquals(3, len.data());
        assertEquals(3, len.data());
        assertEquals(1, mapped.get());
    }

    @Test
    void bufferPassesValueWithStaleRequest() {
        BufferNode<String, String> b = BufferNode.of();
        List<Value<String>> atTop = new ArrayList<>();
        FGate<String, String> top = FGate.of(new OfConsumerValue<String, String>("top", atTop::add));
        FGate<String, String> bottom = FGate.of(new OfConsumerValue<String, String>("bottom", v -> v.reject("bottom")));
        b.gUp().outSide().link(top.outSide());
        b.gDown().outSide().link(bottom.outSide());
        // stale is drawn from the shared counter before anything is sent, so any block id created
        // afterwards is larger than stale.
        long stale = Value.BLOCK_COUNTER.incrementAndGet();
        // bottom rejects this, so the downward side blocks with a newer id than stale.
        top.inSide.send(Value.of("down"));
        // A close request carrying the older id goes up from bottom. The test expects exactly one
        // value, the close, to reach top instead of being held back by the newer block.
        bottom.inSide.send(Value.<String>ofRequest(stale).withClose());
        assertEquals(1, atTop.size());
        assertTrue(atTop.get(0).isClose());
    }

    @Test
    void mapBaseMergesOnce() {
        // Every value maps to key "k". The merge builds a new list of the old items followed by
        // the new ones, so [a] then [b] gives [a, b].
        MapBase<String, List<String>> m = new MapBase<>(v -> "k", (old, v) -> {
            List<String> r = new ArrayList<>(old);
            r.addAll(v);
            return r;
        });
        List<List<String>> seen = new ArrayList<>();
        m.addInput().toConsumerValue("consumer", v -> {
            if (v.isData()) seen.add(v.data());
            v.success(this);
        });
        // The second set hits the same key and merges with the stored value instead of replacing
        // it.
        m.set(List.of("a"));
        m.set(List.of("b"));
        assertEquals(List.of("a", "b"), m.get("k").getNow());
        // The consumer that already got the key is sent the merged value too.
        assertEquals(List.of("a", "b"), seen.get(seen.size() - 1));
    }

    @Test
    void mapBaseFlushResendsUnresolvedKeys() {
        // The key of a value is its first character, so a value "k" answers key "k".
        MapBase<String, String> m = new MapBase<>(v -> v.substring(0, 1));
        List<String> asked = new ArrayList<>();
        m.addSourceHard().toConsumerValue("source", v -> {
            if (v.isData()) asked.add(v.data());
            v.success(this);
        });
        // get on a key with no value asks the hard source for it once, and flush asks again for
        // every key still unresolved, which is why "k" appears twice.
        m.get("k");
        m.flush();
        assertEquals(List.of("k", "k"), asked);
    }

    @Test
    void switcherSettlesValueAfterStaleReject() {
        Switcher<String, String> sw = new Switcher<>();
        // As above, stale is taken before the switcher issues any request, so it is older than the
        // gate's last request.
        long stale = Value.BLOCK_COUNTER.incrementAndGet();
        AtomicInteger calls = new AtomicInteger();
        FGate<String, String> up = FGate.of(new OfConsumerValue<String, String>("up", v -> {
            // The first reject carries an id older than the gate's last request, so it is retried.
            if (calls.incrementAndGet() == 1) v.reject("up", stale);
            else v.reject("up");
        }));
        sw.linkUp(up.outSide());
        AtomicBoolean rejected = new AtomicBoolean();
        sw.sendUp(Value.of("x").onReject((o, id) -> rejected.set(true)));
        // Two calls: the stale reject leads to a retry, and the second, current reject is final
        // and reaches the value's onReject.
        assertEquals(2, calls.get());
        assertTrue(rejected.get());
    }
}
