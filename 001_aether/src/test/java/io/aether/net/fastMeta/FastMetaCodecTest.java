/*
 * Checks the FastMeta codecs and pack-number length prefixes. roundTrip writes a value with
 * MetaContext.STUB and reads it back from the same buffer, and also requires that no bytes are
 * left over. Other tests compare the three pack-number readers on the same bytes and check that
 * malformed or oversized input is refused.
 */
package io.aether.net.fastMeta;

import io.aether.net.serialization.DeserializerSizeStream;
import io.aether.net.virtual.PackNumberStreamParser;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class FastMetaCodecTest {

    /**
     * Reading from the same buffer that was written lets isReadable catch a reader that consumes
     * fewer bytes than the writer produced.
     */
    static <T> T roundTrip(FastMetaType<T> meta, T value) {
        DataInOut out = new DataInOut();
        meta.serialize(MetaContext.STUB, value, out);
        T back = meta.deserialize(MetaContext.STUB, out);
        assertFalse(out.isReadable(), "every written byte is read back");
        return back;
    }

    @Test
    void codecsRoundTrip() {
        UUID uid = UUID.randomUUID();
        assertEquals(-7, roundTrip(FastMeta.META_INT, -7));
        assertEquals(Long.MIN_VALUE, roundTrip(FastMeta.META_LONG, Long.MIN_VALUE));
        assertEquals("héllo", roundTrip(FastMeta.META_STRING, "héllo"));
        assertEquals(uid, roundTrip(FastMeta.META_UUID, uid));
        assertEquals(URI.create("tcp://127.0.0.1:9"), roundTrip(FastMeta.META_URI, URI.create("tcp://127.0.0.1:9")));
        assertArrayEquals(new long[]{1, -2, 3}, roundTrip(FastMeta.META_ARRAY_LONG, new long[]{1, -2, 3}));
        assertArrayEquals(new UUID[]{uid}, roundTrip(FastMeta.META_ARRAY_UUID, new UUID[]{uid}));
        assertEquals(200, roundTrip(FastMeta.META_COMMAND, 200));
        // the context-free byte[] forms and the old-generation context give the same bytes
        assertEquals("x", FastMeta.META_STRING.deserialize(FastMeta.META_STRING.serialize("x")));
        // The bytes written through FastFutureContext.STUB are compared with the context-free
        // byte[] form.
        DataInOut old = new DataInOut();
        FastMeta.META_STRING.serialize(FastFutureContext.STUB, "x", old);
        assertArrayEquals(FastMeta.META_STRING.serialize("x"), old.toArray());

        // The test values sit at 200 and 10000, just past each, and far above both.
        FastMetaType<Long> tiered = FastMeta.tieredInt(1, 200, 10000);
        for (long v : new long[]{0, 200, 201, 10000, 10001, 1L << 20}) {
            assertEquals(v, roundTrip(tiered, v));
        }
    }

    /**
     * Pack numbers across every width, read back by the three readers: whole-buffer, byte stream
     * and chunked stream.
     */
    @Test
    void packNumbersAcrossTiers() {
        // The values come in adjacent pairs. For each one, the byte count must equal calcSize, and
        // all three readers must decode the same value.
        for (long v : new long[]{0, 250, 251, 1514, 1515, 1049834, 1049835, 1L << 36}) {
            DataInOut out = new DataInOut();
            SerializerPackNumber.INSTANCE.put(out, v);
            byte[] bytes = out.toArray();
            assertEquals(SerializerPackNumber.INSTANCE.calcSize(v), bytes.length);
            assertEquals(v, DeserializerPackNumber.INSTANCE.put(new DataInOutStatic(bytes)).longValue());

            PackNumberStreamParser parser = new PackNumberStreamParser();
            for (int i = 0; i < bytes.length; i++) {
                // The byte parser must report completion on the last byte and not before.
                assertEquals(i == bytes.length - 1, parser.nextByte(bytes[i]));
            }
            assertEquals(v, parser.getPayloadSize());

            DeserializerSizeStream stream = new DeserializerSizeStream();
            boolean done = false;
            // Feeding one-byte buffers makes the stream deserializer resume across calls. Only the
            // final put's result is kept and checked.
            for (byte b : bytes) {
                done = stream.put(new DataInOutStatic(new byte[]{b}));
            }
            assertTrue(done);
            assertEquals(v, stream.getValue());
        }
    }

    /**
     * A length prefix larger than the bytes that follow drops the connection instead of
     * allocating; a truncated command id does too.
     */
    @Test
    void badLengthPrefixIsRejected() {
        DataInOut out = new DataInOut();
        // The prefix claims 1000 bytes while only 10 follow.
        SerializerPackNumber.INSTANCE.put(out, 1000);
        out.write(new byte[10]);
        assertThrows(SecurityConnectionDropException.class, () -> FastMeta.META_STRING.deserialize(MetaContext.STUB, out));
        assertThrows(SecurityConnectionDropException.class,
                () -> FastMeta.META_COMMAND.deserialize(MetaContext.STUB, new DataInOutStatic(new byte[0])));
    }

    @Test
    void packNumberAboveTheTopRangeIsRefused() {
        // put throws IllegalStateException for this value and does not write a prefix.
        assertThrows(IllegalStateException.class, () -> SerializerPackNumber.INSTANCE.put(new DataInOut(), 1099512677611L));
    }
}
