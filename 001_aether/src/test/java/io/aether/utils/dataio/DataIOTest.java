/*
 * Tests the byte buffers: the growable DataInOut, the fixed-size DataInOutStatic and
 * ByteBufferDataIO, all little-endian. It also covers BufferPool reuse, capacity limits, short
 * reads, and draining one buffer into another.
 */
package io.aether.utils.dataio;

import io.aether.utils.BufferPool;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DataIOTest {

    @Test
    void writeAndReadBack() {
        DataInOut d = new DataInOut(2);
        d.writeInt(0x11223344);
        d.writeLong(-5L);
        d.writeBoolean(true);
        d.write(new byte[]{7, 8});
        assertEquals(0x44, d.data[0], "little-endian");
        // 4 + 8 + 1 + 2 bytes makes 15, well past the 2 given to the constructor, so the buffer
        // has grown.
        assertEquals(15, d.getSizeForRead());
        assertEquals(0x11223344, d.readInt());
        assertEquals(-5L, d.readLong());
        assertTrue(d.readBoolean());
        assertArrayEquals(new byte[]{7, 8}, d.readBytes(2));
        assertTrue(d.isEmpty());

        DataInOutStatic s = new DataInOutStatic(8);
        s.write(new byte[]{1, 2, 3});
        s.writeShort(0x0504);
        // The short 0x0504 is stored low byte first, which gives 4 and then 5.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, s.toArray());

        ByteBufferDataIO b = new ByteBufferDataIO(16);
        b.writeInt(42);
        b.writeDouble(1.5);
        assertEquals(42, b.readInt());
        // 12 bytes were written and the int has been read, which leaves 8 for the double.
        assertEquals(8, b.getSizeForRead(), "the unread count, in read mode too");
        assertEquals(1.5, b.readDouble());

        BufferPool pool = new BufferPool(32);
        DataInOut p = pool.acquire();
        p.writeInt(1);
        pool.release(p);
        DataInOut again = pool.acquire();
        assertSame(p, again);
        // The released buffer comes back from acquire with the earlier int gone.
        assertEquals(0, again.getSizeForRead());
    }

    @Test
    void boundsAndDraining() {
        DataInOutStatic s = new DataInOutStatic(4);
        assertThrows(IllegalStateException.class, () -> s.write(new byte[5]), "all-or-nothing write");
        // The refused write left the buffer empty, so the ranged write still fits 4 of the 6 bytes
        // and returns that count.
        assertEquals(4, s.write(new byte[]{1, 2, 3, 4, 5, 6}, 0, 6), "ranged write truncates");
        s.readUByte();
        s.skipAllBytes();
        assertEquals(0, s.getSizeForRead());

        DataInOut d = new DataInOut();
        d.writeShort(1);
        assertThrows(IllegalStateException.class, d::readInt, "short read throws");
        assertEquals(2, d.getSizeForRead(), "and consumes nothing");
        DataInOut target = new DataInOut();
        target.write(d);
        assertEquals(0, d.getSizeForRead(), "the source is emptied");
        assertEquals(1, target.readUShort());
    }

    @Test
    void byteBufferKeepsUnreadBytesWhenWritingAgain() {
        ByteBufferDataIO b = new ByteBufferDataIO(8);
        b.writeInt(1);
        // The two ints fill the 8 given to the constructor, yet a third int is accepted once one
        // has been read.
        b.writeInt(2);
        assertEquals(1, b.readInt());
        b.writeInt(3);
        assertEquals(2, b.readInt(), "unread bytes survive a switch back to writing");
        assertEquals(3, b.readInt());
    }
}
