/*
 * Builds bidirectional stream pipelines out of nodes. Each default method creates a node: a
 * converter, an async converter, a filter, a buffer, a logger or a consumer adapter. It links one
 * side of that node to this gate and returns the other side, so the calls can be chained. The
 * adapters that end a chain wrap a callback in an FGate, link its outside to this gate and return
 * its inside for writing. Every method links before it returns, so the gate it hands back is
 * already connected.
 */
package io.aether.utils.streams;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.CTypeI;
import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.RU;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.APredicate;
import lombok.val;

import java.util.Arrays;
import java.util.Queue;

public interface Gate<TWrite, TRead> extends GateI<TWrite> {

    /**
     * Turns a byte-array gate into a typed gate. On the way up, LT is serialized with metaLt; on
     * the way down, RT is deserialized with metaRt. This gate is linked to the converter's up
     * side, and the converter's down side is returned.
     */
    default <LT, RT> Gate<LT, RT> map(FastMetaType<LT> metaLt, FastMetaType<RT> metaRt) {
        val res = new NodeConverter<byte[], byte[], LT, RT>() {
            @Override
            public void toString(AString sb) {
                sb.add("(" + metaLt + ":" + metaRt + ")");
            }

            @Override
            protected RT toDownConverter(byte[] value) {
                return null;
            }

            @Override
            protected byte[] toUpConverter(LT value) {
                return null;
            }

            @Override
            protected Value<RT> toDownConverterValue(Value<byte[]> value) {
                // Only data values are deserialized. Any other kind of Value passes through with
                // just its type parameter cast.
                if (!value.isData()) {
                    return RU.cast(value);
                }
                return value.map(v -> {
                    val d = new DataInOutStatic(v);
                    RT dd = metaRt.deserialize(FastFutureContext.STUB, d);
                    // the whole array must be consumed by the deserializer
                    if (d.isReadable()) {
                        // For example, a 6-byte payload whose deserializer reads only 4 bytes
                        // leaves 2 bytes unread and fails here.
                        throw new IllegalStateException();
                    }
                    return dd;
                });
            }

            @Override
            protected Value<byte[]> toUpConverterValue(Value<LT> value) {
                return value.map(dd -> {
                    // A null payload stays null and is not serialized.
                    if (dd == null) {
                        return null;
                    }
                    val d = new DataInOut();
                    metaLt.serialize(FastFutureContext.STUB, dd, d);
                    return d.toArray();
                });
            }
        };
        res.up().link(RU.cast(this));
        return res.down();
    }

    void unlink();

    Gate<TRead, TWrite> link();

    void link0(Gate<TRead, TWrite> gate);

    /**
     * Wraps this gate in a BufferNode and returns the node's up side.
     */
    default Gate<TWrite, TRead> buffer() {
        return BufferNode.of(this).up();
    }

    @SuppressWarnings("unchecked")
    default void insertBuffer() {
        // Both casts assume that this gate and its linked peer are FGate outside gates; any other
        // Gate implementation fails here with ClassCastException.
        FGate<TRead, TWrite>.OutSideGate old = (FGate<TRead, TWrite>.OutSideGate) link();
        FGate<TWrite, TRead> th = ((FGate<TWrite, TRead>.OutSideGate) this).getFGate();
        if (th.acceptor instanceof BufferNode.BGate) {
            //возможно мы уже добавили буффер по правой связи
            return;
        }
        if (old != null) {
            if (old.getFGate().acceptor instanceof BufferNode.BGate) {
                //возможно мы уже добавили буффер по левой связи
                return;
            }
        }

        // Places a buffer node between this gate and its former peer. old is passed as it is, even
        // when it is null.
        BufferNode.of(this).up().link(old);
    }


    default void linkFGate(FGate<TRead, TWrite> side) {
        link(side.outSide());
    }

    void link(Gate<TRead, TWrite> gate);

    /**
     * Converts only the direction handled by f1; the other direction uses AFunction.stub().
     */
    default <TWrite2> Gate<TWrite, TWrite2> mapWrite(String name, AFunction<TRead, TWrite2> f1) {
        return map(name, f1, AFunction.stub());
    }

    default <TRead2> Gate<TRead2, TRead> mapRead(String name, AFunction<TRead2, TWrite> f2) {
        return map(name, AFunction.stub(), f2);
    }

    /**
     * ARFuture::of wraps each value of the other direction in a future, so only f1 does
     * asynchronous work.
     */
    default <TWrite2> Gate<TWrite, TWrite2> mapAsyncWrite(String name, AFunction<TRead, ARFuture<TWrite2>> f1) {
        return mapAsync(name, f1, ARFuture::of);
    }

    default <TRead2> Gate<TRead2, TRead> mapAsyncRead(String name, AFunction<TRead2, ARFuture<TWrite>> f2) {
        return mapAsync(name, ARFuture::of, f2);
    }

    /**
     * Async counterpart of map. f1 converts values of type TRead and f2 converts values of type
     * TRead2, and each returns an ARFuture. Here the node's up side is linked to this gate and its
     * down side is returned.
     */
    default <TWrite2, TRead2> Gate<TRead2, TWrite2> mapAsync(String name, AFunction<TRead, ARFuture<TWrite2>> f1, AFunction<TRead2, ARFuture<TWrite>> f2) {
        val res = new NodeConverterAsync<TRead, TWrite, TRead2, TWrite2>() {
            @Override
            public void toString(AString sb) {
                sb.add("mapAsync(").add(name).add(":").add(f1).add(':').add(f2).add(")");
            }

            @Override
            public String toString() {
                return toString2();
            }

            @Override
            protected ARFuture<TWrite2> toDownConverter(TRead value) {
                return f1.apply(value);
            }

            @Override
            protected ARFuture<TWrite> toUpConverter(TRead2 value) {
                return f2.apply(value);
            }
        };
        res.up().link(this);
        return res.down();
    }

    /**
     * Synchronous conversion: f1 turns TRead into TWrite2 and f2 turns TRead2 into TWrite. Unlike
     * mapAsync, this links the node's down side to this gate and returns its up side.
     */
    default <TWrite2, TRead2> Gate<TRead2, TWrite2> map(String name, AFunction<TRead, TWrite2> f1, AFunction<TRead2, TWrite> f2) {
        val res = new NodeConverter<TRead2, TWrite2, TRead, TWrite>() {
            @Override
            public void toString(AString sb) {
                val c1 = f1.getClass();
                val c2 = f2.getClass();
                sb.add("map(").add(name).add(":");
                // For a synthetic class such as a lambda, the name is cut at the first '$', so a
                // class named a.B$$Lambda$1 prints as a.B. Other classes print their simple name.
                String n = c1.getName();
                if (c1.isSynthetic()) {
                    sb.add(n.substring(0, n.indexOf("$")));
                } else {
                    sb.add(c1.getSimpleName());
                }
                sb.add(':');
                n = c2.getName();
                if (c2.isSynthetic()) {
                    sb.add(n.substring(0, n.indexOf("$")));
                } else {
                    sb.add(c2.getSimpleName());
                }
                sb.add(")");
            }

            @Override
            public String toString() {
                return toString2();
            }

            @Override
            protected TWrite toDownConverter(TRead2 value) {
                return f2.apply(value);
            }

            @Override
            protected TWrite2 toUpConverter(TRead value) {
                return f1.apply(value);
            }
        };
        res.down().link(this);
        return res.up();
    }

    default Gate<TWrite, TRead> bufferAutoFlush() {
        // Uses the same wiring as map: the new node's down side is linked to this gate and its up
        // side is returned.
        val n = new BufferNodeAutoFlush<TRead, TWrite>();
        n.down().link(this);
        return n.up();
    }

    default GateI<TWrite> ofFunction(String name, AFunction<TRead, TWrite> acceptor) {
        // Each received Value is mapped by acceptor, and the result is sent back out through the
        // adapter's own gate r.
        return ofBiConsumer(name, (v, r) -> r.send(v.map(acceptor)));
    }

    default GateI<TWrite> ofDataOut(String name, DataOut consumer) {
        // Reinterprets this gate's read type as byte[] so that each received array is passed to
        // consumer.write. It relies on TRead really being byte[].
        return RU.<Gate<TWrite, byte[]>>cast(this).toConsumer(name, (AConsumer<byte[]>) consumer::write);
    }

    default GateI<TWrite> ofFuture(String name, ARFuture<TRead> consumer) {
        // Completes the future through tryDone with each received value.
        return toConsumer(name, consumer::tryDone);
    }

    default GateI<TWrite> ofSideTryFuture(String name, ARFuture<TRead> consumer) {
        // Wired exactly like ofFuture.
        return toConsumer(name, consumer::tryDone);
    }

    @SuppressWarnings("unchecked")
    default GateI<TWrite> toConsumer(String name, AConsumer<TRead> consumer) {
        // The acceptor receives values from this gate through the FGate's outside, which is linked
        // here. The returned inside is the gate on which callers send TWrite values.
        FGate<TRead, TWrite> res = FGate.of(new OfConsumer(consumer, name));
        link(res.outSide());
        return res.inSide;
    }

    @SuppressWarnings("unchecked")
    default GateI<TWrite> toConsumerValue(String name, AConsumer<Value<TRead>> consumer) {
        // The callback takes whole Value objects rather than bare payloads.
        FGate<TRead, TWrite> res = FGate.of(new OfConsumerValue(name, consumer));
        link(res.outSide());
        return res.inSide;
    }

    @SuppressWarnings("unchecked")
    default GateI<TWrite> ofBiConsumer(String name, ABiConsumer<Value<TRead>, GateI<TWrite>> consumer) {
        // The callback gets each Value together with the inside gate, so it can reply over the
        // same link.
        FGate<TRead, TWrite> res = FGate.of(new OfBiConsumer(name, consumer));
        link(res.outSide());
        return res.inSide;
    }

    default GateI<TWrite> toAcceptor(String name, AcceptorI<TWrite, TRead> g) {
        // Delegates every call to g. Only toString adds name and puts parentheses around g's text.
        val gg = FGate.<TRead, TWrite>of(new AcceptorI<>() {
            @Override
            public void send(FGate<TRead, TWrite> gate, Value<TRead> r) {
                g.send(gate, r);
            }

            @Override
            public void setFGate(FGate<TRead, TWrite> gate) {
                g.setFGate(gate);
            }

            @Override
            public void toString(AString sb) {
                sb.add(name).add("(");
                g.toString(sb);
                sb.add(")");
            }

            @Override
            public String toString2() {
                return g.toString2();
            }

            @Override
            public <T> T find(Class<T> type) {
                return g.find(type);
            }

            @Override
            public Object[] getOwners() {
                return g.getOwners();
            }

            @Override
            public <T> T find(CTypeI<T> type) {
                return g.find(type);
            }
        });
        link(gg.outSide());
        return gg.inSide;
    }

    default GateI<TWrite> ofCollection(String name, Queue<TRead> q) {
        // Each received value is appended with q.add.
        return toConsumer(name, q::add);
    }

    default Gate<TWrite, TRead> distinctWrite(String name) {
        // Remembers every value ever written, so the set grows with each distinct value. A write
        // passes only when add reports the value as new.
        val oldData = new ConcurrentHashSet<TWrite>();
        return filter(name, APredicate.TRUE_STUB(), oldData::add);
    }

    default Gate<TWrite, TRead> distinctRead(String name) {
        // Mirrors distinctWrite for the read direction; writes pass unchanged through TRUE_STUB.
        val oldData = new ConcurrentHashSet<TRead>();
        return filter(name, oldData::add, APredicate.TRUE_STUB());
    }

    default Gate<TWrite, TRead> filter(String name, APredicate<TRead> filterRead, APredicate<TWrite> filterWrite) {
        val n = new NodeFilter<TRead, TWrite>(name) {

            @Override
            public void toString(AString sb) {
                sb.add("filter(").add(filterRead).add(':').add(filterWrite).add(")");
            }

            @Override
            protected boolean toDownFilter(TRead value) {
                return filterRead.test(value);
            }

            @Override
            protected boolean toUpFilter(TWrite value) {
                return filterWrite.test(value);
            }
        };
        link(n.up());
        return n.down();
    }

    default Gate<TWrite, TRead> log(String title, String directLeft, String directRight,
                                    AConsumer<Value<TWrite>> directLeftFun,
                                    AConsumer<Value<TRead>> directRightFun) {
        // A pass-through node that logs each value and also hands it to a callback: directLeftFun
        // for TWrite values and directRightFun for TRead values.
        val res = new NodeConverter<TWrite, TRead, TRead, TWrite>() {
            @Override
            public void toString(AString sb) {
                sb.add("loggerWithFun").add("(").add(title).add(")");
            }

            @Override
            public String toString() {
                return toString2();
            }

            @Override
            protected TWrite toDownConverter(TWrite value) {
                return value;
            }

            @Override
            protected TRead toUpConverter(TRead value) {
                return value;
            }

            private void printLog(String direction, Object val) {
                // A Value whose data() is null is not logged.
                if (val == null) {
                    return;
                }
                // Byte arrays longer than 10 are trimmed for the log, so a 25-byte payload shows
                // only its first 10 bytes.
                if (val instanceof byte[]) {
                    val v = (byte[]) val;
                    if (v.length > 10) {
                        val = Arrays.copyOf(v, 10);
                    }
                }
                Log.debug("stream log [$streamLogTitle] $direction <- $data", "streamLogTitle", title, "direction", direction, "data", val);
            }

            @Override
            protected Value<TWrite> toDownConverterValue(Value<TWrite> value) {
                printLog(directLeft, value.data());
                // The callback runs even when printLog skipped a null payload.
                directLeftFun.accept(value);
                return value;
            }

            @Override
            protected Value<TRead> toUpConverterValue(Value<TRead> value) {
                printLog(directRight, value.data());
                directRightFun.accept(value);
                return value;
            }
        };
        res.down().link(this);
        return res.up();
    }

    default Gate<TWrite, TRead> log(String title, String directLeft, String directRight) {
        // The same pass-through logger as the overload above, but without callbacks.
        val res = new NodeConverter<TWrite, TRead, TRead, TWrite>() {
            @Override
            public void toString(AString sb) {
                sb.add("logger").add("(").add(title).add(")");
            }

            @Override
            public String toString() {
                return toString2();
            }

            private void printLog(String direction, Object val) {
                if (val == null) {
                    return;
                }
                if (val instanceof byte[]) {
                    val v = (byte[]) val;
                    if (v.length > 10) {
                        val = Arrays.copyOf(v, 10);
                    }
                }
                Log.debug("stream log [$streamLogTitle] $direction <- $data", "streamLogTitle", title, "direction", direction, "data", val);
            }

            @Override
            protected TWrite toDownConverter(TWrite value) {
                return value;
            }

            @Override
            protected TRead toUpConverter(TRead value) {
                return value;
            }

            @Override
            protected Value<TWrite> toDownConverterValue(Value<TWrite> value) {
                printLog(directLeft, value.data());
                return value;
            }

            @Override
            protected Value<TRead> toUpConverterValue(Value<TRead> value) {
                printLog(directRight, value.data());
                return value;
            }
        };
        res.down().link(this);
        return res.up();
    }


}
