/*
 * Picks a framing Protocol for a connection from its URI scheme. The choice goes from the scheme
 * to an AetherCodec and then to a NetworkConfigurator, whose factories create a new Protocol
 * object on every call. ProtocolUDP passes values through unchanged. ProtocolTCP prefixes each
 * outgoing payload with a packed length. On input, it reassembles payloads from arbitrary socket
 * chunks using state kept between calls. That state is per object, so each connection needs its
 * own ProtocolTCP.
 */
package io.aether.api.common;

import io.aether.common.NetworkConfigurator;
import io.aether.common.Protocol;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.net.serialization.DeserializerSizeStream;
import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.streams.Value;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

public interface AetherCodecUtil {
    static AetherCodec of(final URI uri) {
        return AetherCodec.valueOf(uri.getScheme().toUpperCase());
    }

    static NetworkConfigurator getNetworkConfigurator(final URI uri) {
        return getNetworkConfigurator(of(uri));
    }

    static NetworkConfigurator getNetworkConfigurator(final AetherCodec codec) {
        switch (codec) {
            case TCP:
                // The server and client factories each build a new ProtocolTCP, so stream state is
                // never shared between connections. The host argument is not used.
                return new NetworkConfigurator() {
                    @Override
                    public Protocol initConnectionServer() {
                        return new ProtocolTCP();
                    }

                    @Override
                    public Protocol initConnectionClient(final URI host) {
                        return new ProtocolTCP();
                    }

                    @Override
                    public String getName() {
                        return "tcp";
                    }
                };
            case UDP:
                return new NetworkConfigurator() {
                    @Override
                    public Protocol initConnectionServer() {
                        return new ProtocolUDP();
                    }

                    @Override
                    public Protocol initConnectionClient(final URI host) {
                        return new ProtocolUDP();
                    }

                    @Override
                    public String getName() {
                        return "udp";
                    }
                };
            // WS and WSS are enum values but have no configurator. They throw the same exception
            // as any unlisted codec.
            case WS:
            case WSS:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static class ProtocolUDP implements Protocol {
        @Override
        public void fromSocket(final Value<byte[]> data, final AConsumer<Value<byte[]>> result) {
            result.accept(data);
        }

        @Override
        public void toSocket(final Value<byte[]> data, final AConsumer<Value<byte[]>> result) {
            result.accept(data);
        }
    }

    public static class ProtocolTCP implements Protocol {
        /**
         * The four fields together carry a partial packet across calls: the unfinished length
         * header, the packet buffer, its expected size, and the input values that supplied its
         * bytes.
         */
        final DeserializerSizeStream deserializerSizeStream = new DeserializerSizeStream();
        volatile DataInOutStatic pkg;
        private volatile int pkgSize;
        private volatile Collection<Value<?>> values;

        @Override
        public void fromSocket(final Value<byte[]> value, final AConsumer<Value<byte[]>> result) {
            value.enter(this);
            // A value that only requests data carries no bytes, so it is forwarded without
            // touching the reassembly state.
            if (value.isOnlyRequestData()) {
                result.accept(value);
                return;
            }
            assert !value.isRequestData();
            if( value.isData() ) {
                final DataInOutStatic b = new DataInOutStatic(value.data());
                if (values == null) {
                    values = new ConcurrentHashSet<>();
                }
                // Each input chunk is remembered so that the finished packet can be delivered
                // together with the values it was built from.
                values.add(value);
                while (b.isReadable()) {
                    if (pkg == null) {
                        // the size header may still be incomplete
                        if (!deserializerSizeStream.put(b)) {
                            break;
                        }
                        final long sizeValue = deserializerSizeStream.getValue();
                        // This rejects a zero-length packet and any size that would not fit in an
                        // int, so the cast below cannot overflow.
                        if (sizeValue <= 0 || sizeValue > Integer.MAX_VALUE) {
                            throw new IllegalStateException("Invalid packet size: " + sizeValue);
                        }
                        pkgSize = (int) sizeValue;
                        // the buffer grows with the data actually received
                        pkg = new DataInOutStatic(new byte[Math.min(pkgSize, b.getSizeForRead())], 0, 0);
                        deserializerSizeStream.reset();
                    }
                    final int s = Math.min(pkgSize - pkg.writePos, b.getSizeForRead());
                    // Growth doubles the buffer up to pkgSize. For example, with pkgSize 1000 and
                    // a first chunk of 100 bytes, the buffer starts at 100. A 300-byte chunk then
                    // needs 400, and min(1000, max(400, 200)) gives 400. Next, s is min(600, 700)
                    // = 600, which needs 1000, and min(1000, max(1000, 800)) gives 1000.
                    if (pkg.writePos + s > pkg.data.length) {
                        final int capacity = (int) Math.min(pkgSize,
                                Math.max((long) pkg.writePos + s, (long) pkg.data.length * 2));
                        final DataInOutStatic grown = new DataInOutStatic(Arrays.copyOf(pkg.data, capacity), 0, 0);
                        grown.writePos = pkg.writePos;
                        pkg = grown;
                    }
                    b.read(pkg.data, pkg.writePos, s);
                    pkg.writePos += s;
                    // When a packet completes, the state is cleared before delivery and the loop
                    // goes on reading the same chunk. A second packet finished within that chunk
                    // therefore finds values null and is delivered with no attached source values.
                    if (pkg.writePos == pkgSize) {
                        final DataInOutStatic p = pkg;
                        final Collection<Value<?>> vv = values;
                        values = null;
                        pkg = null;
                        final byte[] arr = p.toArray();
                        if(vv==null) {
                            result.accept(Value.of(arr));
                        }else{
                            result.accept(Value.of(arr, false, vv));
                        }
                    } else {
                        // The packet is still short and this chunk is used up, so the loop waits
                        // for the next call.
                        break;
                    }
                }
            }else if(value.isForce() || value.isClose()){
                result.accept(value);
            }
        }

        Value<byte[]> convert(Value<byte[]> value){
            // prefix the payload with its packed length
            return value.map(d->{
                final DataInOutStatic b = new DataInOutStatic(value.data());
                // The header's size depends on the payload length, so it is computed first to size
                // a single output buffer of header plus payload.
                final int sizeHead = SerializerPackNumber.INSTANCE.calcSize(b.getSizeForRead());
                byte[] buf = new byte[sizeHead + b.getSizeForRead()];
                final DataInOutStatic bb = new DataInOutStatic(buf);
                bb.setWritePos(0);
                // The write position is set to 0 beforehand so that the length is written at the
                // start of buf, and the payload is then copied right after it.
                SerializerPackNumber.INSTANCE.put(bb, b.getSizeForRead());
                b.read(buf, sizeHead, b.getSizeForRead());
                return buf;
            });

        }

        @Override
        public void toSocket(final Value<byte[]> value, final AConsumer<Value<byte[]>> result) {
            value.enter(this);
            if (value.isData()) {
                // An empty payload would produce a zero length, which fromSocket rejects as an
                // invalid packet size, so it is refused here on the sending side.
                if( value.data().length == 0 ) {
                    throw new IllegalStateException();
                }
                result.accept(convert(value));
            }else{
                result.accept(value);
            }
        }
    }
}
