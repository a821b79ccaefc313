/*
 * Frames byte arrays in both directions. Arrays sent into the up gate get a packed length header
 * and leave through the down gate. Bytes arriving at the down gate are cut back into whole
 * packets, each sent up once complete. A packet may span chunks and a chunk may hold several
 * packets, so AccDown keeps the size decoder's progress, the packet being filled in pkg, and the
 * incoming values that fed it, which travel with the emitted packet.
 */
package io.aether.utils.streams;

import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.net.serialization.DeserializerSizeStream;
import io.aether.utils.AString;
import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.dataio.DataInOutStatic;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class Accumulator implements Node<byte[], byte[], byte[], byte[]> {
    private final FGate<byte[], byte[]> up = FGate.of(new AccUp(this));
    private final FGate<byte[], byte[]> down = FGate.of(new AccDown(this));
    /**
     * The packet being filled, sized from its header; null between packets.
     */
    volatile DataInOutStatic pkg;

    @Override
    public void toString(AString sb) {
        var p = pkg;
        if (p == null) sb.add("Accumulator(void)");
        else sb.add("Accumulator(").add(p.total()).add(":").add(p.getSizeForWrite()).add(")");
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public FGate<byte[], byte[]> gDown() {
        return down;
    }

    @Override
    public FGate<byte[], byte[]> gUp() {
        return up;
    }

    /**
     * Links the given gate to a new Accumulator's down side and returns the up gate's outer face
     * for the caller to use.
     */
    public static Gate<byte[], byte[]> of(Gate<byte[], byte[]> down) {
        var ac = new Accumulator();
        ac.down().link(down);
        return ac.up.outSide();
    }

    class AccUp extends FGate.Pair<byte[], byte[], byte[]> {

        public AccUp(Object owner) {
            super(owner);
        }

        @Override
        public FGate<?, byte[]>.@NotNull InsideGate pair() {
            return down.inSide;
        }

        /**
         * The header size comes from calcSize of the payload length. The header is written at the
         * start of buf and the payload is copied right after it, so buf is exactly header plus
         * payload.
         */
        byte[] convert(byte[] value) {
            DataInOutStatic b = new DataInOutStatic(value);

            final int sizeHead = SerializerPackNumber.INSTANCE.calcSize(b.getSizeForRead());
            byte[] buf = new byte[sizeHead + b.getSizeForRead()];
            var bb = new DataInOutStatic(buf);
            bb.setWritePos(0);
            SerializerPackNumber.INSTANCE.put(bb, b.getSizeForRead());
            b.read(buf, sizeHead, b.getSizeForRead());
            return buf;
        }

        @Override
        public void send(FGate<byte[], byte[]> fGate, Value<byte[]> value) {
            value.enter(Accumulator.this);
            if (value.isData()) {
                // Empty arrays are refused; the receiving side asserts a nonzero size.
                if (value.data().length == 0) throw new IllegalStateException();
                pair().send(value.map(this::convert));
            } else pair().send(value);
        }
    }

    class AccDown extends FGate.Pair<byte[], byte[], byte[]> {
        final DeserializerSizeStream deserializerSizeStream = new DeserializerSizeStream();
        private volatile Collection<Value<?>> values;

        public AccDown(Object owner) {
            super(owner);
        }

        @Override
        public FGate<?, byte[]>.@NotNull InsideGate pair() {
            return up.inSide;
        }

        @Override
        public void send(FGate<byte[], byte[]> fGate, Value<byte[]> value) {
            value.enter(Accumulator.this);
            // Pure requests carry no bytes and pass straight up.
            if (value.isOnlyRequestData()) {
                gUp().inSide.send(value);
            } else {
                assert !value.isRequestData();
                if (value.isData()) {
                    DataInOutStatic b = new DataInOutStatic(value.data());
                    // Each incoming chunk joins values; the set goes out with the next packet
                    // emitted and is then cleared.
                    if (values == null) {
                        values = new ConcurrentHashSet<>();
                    }
                    values.add(value);
                    while (b.isReadable()) {
                        if (pkg == null) {
                            // When the header is still incomplete, return and keep the decoder's
                            // partial state for the next chunk.
                            if (!deserializerSizeStream.put(b)) return;
                            final long sizeValue = deserializerSizeStream.getValue();
                            // A size beyond int range cannot be allocated, so the decoder and the
                            // collected values are reset before throwing.
                            if (sizeValue < 0 || sizeValue > Integer.MAX_VALUE) {
                                deserializerSizeStream.reset();
                                values = null;
                                throw new IllegalStateException("Package size out of range: " + sizeValue);
                            }
                            final int size = (int) sizeValue;
                            assert size != 0;
                            pkg = new DataInOutStatic(new byte[size], 0, 0);
                            deserializerSizeStream.reset();
                        }
                        // If this chunk cannot finish the packet, take all of it and wait.
                        // Otherwise copy exactly the missing bytes, emit the packet and loop to
                        // read the next header. Example: chunk [4, a, b, c, d, 3, e] emits abcd,
                        // then starts a 3-byte packet holding e that waits for two more bytes.
                        if (!b.isReadable() || b.getSizeForRead() < pkg.getSizeForWrite()) {
                            int s = b.getSizeForRead();
                            b.read(pkg.data, pkg.writePos, s);
                            pkg.writePos += s;
                        } else {
                            b.read(pkg.data, pkg.writePos, pkg.getSizeForWrite());
                            pkg.writePos = pkg.data.length;
                            var p = pkg;
                            var vv = values;
                            values = null;
                            pkg = null;
                            var arr = p.toArray();
                            if (vv == null) pair().send(Value.of(arr));
                            else {
                                pair().send(Value.of(arr, false, vv));
                            }
                        }
                    }
                } else if (value.isForce() || value.isClose()) {
                    gUp().inSide.send(value);
                }
            }
        }
    }
}
