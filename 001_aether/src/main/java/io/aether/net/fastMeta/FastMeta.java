/*
 * Holds a shared set of FastMetaType codecs that turn booleans, numbers, dates, strings, UUIDs,
 * URIs, primitive arrays and long sets into bytes on a DataOut, and read them back from a DataIn.
 * Fixed-size values go straight to the stream's typed writers. Variable-size values write a
 * pack-number length prefix first. On read, readLength checks that length against the bytes still
 * unread before any array is allocated. Composite codecs build on the simpler ones:
 * META_ARRAY_UUID calls META_UUID for each element, and META_SET_LONG uses META_ARRAY_LONG. Each
 * deserialize must read exactly the bytes its serialize wrote, in the same order.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.flow.Flow;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public interface FastMeta {

    /**
     * The boxed primitive codecs unbox obj, so passing null throws NullPointerException. Each one
     * writes the fixed width of its DataOut method and adds no prefix.
     */
    FastMetaType<Boolean> META_BOOLEAN = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, Boolean obj, DataOut out) {
            out.writeBoolean(obj);
        }

        @Override
        public Boolean deserialize(MetaContext ctx, DataIn in) {
            return in.readBoolean();
        }
    };

    FastMetaType<Byte> META_BYTE = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, Byte obj, DataOut out) {
            out.writeByte(obj);
        }

        @Override
        public Byte deserialize(MetaContext ctx, DataIn in) {
            return in.readByte();
        }
    };

    FastMetaType<Short> META_SHORT = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, Short obj, DataOut out) {
            out.writeShort(obj);
        }

        @Override
        public Short deserialize(MetaContext ctx, DataIn in) {
            return in.readShort();
        }
    };

    FastMetaType<Integer> META_INT = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, Integer obj, DataOut out) {
            out.writeInt(obj);
        }

        @Override
        public Integer deserialize(MetaContext ctx, DataIn in) {
            return in.readInt();
        }
    };

    /**
     * The request id of the old generation's request/reply frames: a 4-byte int.
     */
    FastMetaType<Integer> META_REQUEST_ID = META_INT;

    FastMetaType<Long> META_LONG = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, Long obj, DataOut out) {
            out.writeLong(obj);
        }

        @Override
        public Long deserialize(MetaContext ctx, DataIn in) {
            return in.readLong();
        }

    };

    FastMetaType<Float> META_FLOAT = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, Float obj, DataOut out) {
            out.writeFloat(obj);
        }

        @Override
        public Float deserialize(MetaContext ctx, DataIn in) {
            return in.readFloat();
        }

    };
    FastMetaType<Double> META_DOUBLE = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, Double obj, DataOut out) {
            out.writeDouble(obj);
        }

        @Override
        public Double deserialize(MetaContext ctx, DataIn in) {
            return in.readDouble();
        }

    };

    /**
     * Returns a Long codec backed by TieredIntFastMeta, passing on the minimum tier width in bytes
     * and the tier limits unchanged.
     */
    static FastMetaType<Long> tieredInt(int minTierBytes, long... limits) {
        return new TieredIntFastMeta(minTierBytes, limits);
    }

    /**
     * Reads a pack-number length and rejects it unless that many elements can fit in the unread
     * input. With 100 unread bytes and minElementBytes 4, at most 25 passes; 26 or any negative
     * value throws SecurityConnectionDropException. The check runs before the caller allocates, so
     * a declared length cannot ask for an array larger than the data could fill. The int cast
     * holds because the bound never exceeds the int returned by getSizeForRead.
     */
    private static int readLength(DataIn in, int minElementBytes) {
        final long len = DeserializerPackNumber.INSTANCE.put(in).longValue();
        if (len < 0 || len > in.getSizeForRead() / minElementBytes) {
            throw new SecurityConnectionDropException("bad buffer");
        }
        return (int) len;
    }

    /**
     * Variable-length long, using the same pack-number coding that frames lengths elsewhere in
     * this file; its byte count depends on the value.
     */
    static final FastMetaType<Long> META_PACK = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, Long obj, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, obj);
        }

        @Override
        public Long deserialize(MetaContext ctx, DataIn in) {
            return DeserializerPackNumber.INSTANCE.put(in).longValue();
        }

    };

    /**
     * Only the instant travels, as the 8-byte millisecond count from getTime, and new Date(long)
     * rebuilds that same instant on read.
     */
    static final FastMetaType<Date> META_DATE = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, Date obj, DataOut out) {
            out.writeLong(obj.getTime());
        }

        @Override
        public Date deserialize(MetaContext ctx, DataIn in) {
            return new Date(in.readLong());
        }

    };

    static final FastMetaType<String> META_STRING = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, String obj, DataOut out) {
            // The length prefix counts UTF-8 bytes, not chars: "é" is written as length 2 followed
            // by two bytes.
            final byte[] ar = obj.getBytes(StandardCharsets.UTF_8);
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            out.write(ar);
        }

        @Override
        public String deserialize(MetaContext ctx, DataIn in) {
            final int len = readLength(in, 1);
            final byte[] ar = new byte[len];
            in.read(ar);
            return new String(ar, StandardCharsets.UTF_8);
        }

    };

    static final FastMetaType<UUID> META_UUID = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, UUID obj, DataOut out) {
            final long msb = obj.getMostSignificantBits();
            final long lsb = obj.getLeastSignificantBits();
            out.writeByte((byte) (msb >>> 56));
            out.writeByte((byte) (msb >>> 48));
            out.writeByte((byte) (msb >>> 40));
            out.writeByte((byte) (msb >>> 32));
            out.writeByte((byte) (msb >>> 24));
            out.writeByte((byte) (msb >>> 16));
            out.writeByte((byte) (msb >>> 8));
            out.writeByte((byte) msb);
            out.writeByte((byte) (lsb >>> 56));
            out.writeByte((byte) (lsb >>> 48));
            out.writeByte((byte) (lsb >>> 40));
            out.writeByte((byte) (lsb >>> 32));
            out.writeByte((byte) (lsb >>> 24));
            out.writeByte((byte) (lsb >>> 16));
            out.writeByte((byte) (lsb >>> 8));
            out.writeByte((byte) lsb);
        }

        @Override
        public UUID deserialize(MetaContext ctx, DataIn in) {
            // Java evaluates the | operands left to right, so the eight readByte calls consume
            // bytes in the order they were written, big-endian with the most significant half
            // first. The first byte needs no mask because shifting it by 56 drops its
            // sign-extended bits. Every other byte is masked with 0xff; otherwise a byte such as
            // 0xFF would widen to all ones and overwrite the higher bytes already placed.
            final long msb = (((long) in.readByte()) << 56) | ((((long) in.readByte()) & 0xff) << 48) | ((((long) in.readByte()) & 0xff) << 40)
                    | ((((long) in.readByte()) & 0xff) << 32) | ((((long) in.readByte()) & 0xff) << 24) | ((((long) in.readByte()) & 0xff) << 16) | ((((long) in.readByte()) & 0xff) << 8) | (((long) in.readByte()) & 0xff);
            final long lsb = (((long) in.readByte()) << 56) | ((((long) in.readByte()) & 0xff) << 48) | ((((long) in.readByte()) & 0xff) << 40)
                    | ((((long) in.readByte()) & 0xff) << 32) | ((((long) in.readByte()) & 0xff) << 24) | ((((long) in.readByte()) & 0xff) << 16) | ((((long) in.readByte()) & 0xff) << 8) | (((long) in.readByte()) & 0xff);
            return new UUID(msb, lsb);
        }

    };

    static final FastMetaType<URI> META_URI = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, URI obj, DataOut out) {
            // Uses the URI's string form, framed exactly like META_STRING.
            final byte[] ar = obj.toString().getBytes(StandardCharsets.UTF_8);
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            out.write(ar);
        }

        @Override
        public URI deserialize(MetaContext ctx, DataIn in) {
            final int len = readLength(in, 1);
            final byte[] ar = new byte[len];
            in.read(ar);
            final String uriString = new String(ar, StandardCharsets.UTF_8);
            try {
                return new URI(uriString);
            } catch (URISyntaxException e) {
                // Text that does not parse as a URI becomes an unchecked RuntimeException carrying
                // the string, not a SecurityConnectionDropException.
                throw new RuntimeException("Failed to deserialize URI: " + uriString, e);
            }
        }

    };

    static final FastMetaType<byte[]> META_ARRAY_BYTE = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, byte[] ar, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            out.write(ar);
        }

        @Override
        public byte[] deserialize(MetaContext ctx, DataIn in) {
            final int len = readLength(in, 1);
            final byte[] ar = new byte[len];
            in.read(ar);
            return ar;
        }

    };
    static final FastMetaType<boolean[]> META_ARRAY_BOOLEAN = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, boolean[] ar, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            for (boolean v : ar) {
                out.writeBoolean(v);
            }
        }

        @Override
        public boolean[] deserialize(MetaContext ctx, DataIn in) {
            // The per-element width given to readLength matches the width written for each
            // element: 1 here, then 2 for short, 4 for int and 8 for long.
            final int len = readLength(in, 1);
            final boolean[] ar = new boolean[len];
            for (int i = 0; i < len; i++) {
                ar[i] = in.readBoolean();
            }
            return ar;
        }

    };
    static final FastMetaType<short[]> META_ARRAY_SHORT = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, short[] ar, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            for (short v : ar) {
                out.writeShort(v);
            }
        }

        @Override
        public short[] deserialize(MetaContext ctx, DataIn in) {
            final int len = readLength(in, 2);
            final short[] ar = new short[len];
            for (int i = 0; i < len; i++) {
                ar[i] = in.readShort();
            }
            return ar;
        }

    };
    static final FastMetaType<int[]> META_ARRAY_INT = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, int[] ar, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            for (int v : ar) {
                out.writeInt(v);
            }
        }

        @Override
        public int[] deserialize(MetaContext ctx, DataIn in) {
            final int len = readLength(in, 4);
            final int[] ar = new int[len];
            for (int i = 0; i < len; i++) {
                ar[i] = in.readInt();
            }
            return ar;
        }

    };
    static final FastMetaType<long[]> META_ARRAY_LONG = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, long[] ar, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            for (long v : ar) {
                out.writeLong(v);
            }
        }

        @Override
        public long[] deserialize(MetaContext ctx, DataIn in) {
            final int len = readLength(in, 8);
            final long[] ar = new long[len];
            for (int i = 0; i < len; i++) {
                ar[i] = in.readLong();
            }
            return ar;
        }

    };

    static final FastMetaType<Set<Long>> META_SET_LONG = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, Set<Long> ar, DataOut out) {
            // The wire form is identical to a long[] and follows the set's iteration order. The
            // LongOpenHashSet built on read collapses any repeated values.
            FastMeta.META_ARRAY_LONG.serialize(ctx, Flow.flow(ar).mapToLong(Long::longValue).toArray(), out);
        }

        @Override
        public Set<Long> deserialize(MetaContext ctx, DataIn in) {
            final long[] ar = FastMeta.META_ARRAY_LONG.deserialize(ctx, in);
            return new LongOpenHashSet(ar);
        }

    };

    static final FastMetaType<UUID[]> META_ARRAY_UUID = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, UUID[] ar, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            for (UUID v : ar) {
                FastMeta.META_UUID.serialize(ctx, v, out);
            }
        }

        @Override
        public UUID[] deserialize(MetaContext ctx, DataIn in) {
            // 16 is the exact wire size of one UUID, so this length cap is tight.
            final int len = readLength(in, 16);
            final UUID[] ar = new UUID[len];
            for (int i = 0; i < len; i++) {
                ar[i] = FastMeta.META_UUID.deserialize(ctx, in);
            }
            return ar;
        }

    };

    static final FastMetaType<URI[]> META_ARRAY_URI = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext ctx, URI[] ar, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, ar.length);
            for (URI v : ar) {
                FastMeta.META_URI.serialize(ctx, v, out);
            }
        }

        @Override
        public URI[] deserialize(MetaContext ctx, DataIn in) {
            // URIs vary in size, so the cap uses 1 byte per element, the loosest bound.
            final int len = readLength(in, 1);
            final URI[] ar = new URI[len];
            for (int i = 0; i < len; i++) {
                ar[i] = FastMeta.META_URI.deserialize(ctx, in);
            }
            return ar;
        }

    };
    FastMetaType<java.lang.Integer> META_COMMAND = new FastMetaType<>() {

        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext ctx, java.lang.Integer ar, io.aether.utils.dataio.DataOut out) {
            // The command is written as a single byte and read back unsigned, in the range 0 to
            // 255.
            out.writeByte(ar);
        }

        @Override
        public java.lang.Integer deserialize(io.aether.net.fastMeta.MetaContext ctx, io.aether.utils.dataio.DataIn in) {
            // Any failure while reading is reported as the same SecurityConnectionDropException
            // that readLength throws for a bad length.
            try {
                return in.readUByte();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("bad buffer");
            }
        }

    };
}
