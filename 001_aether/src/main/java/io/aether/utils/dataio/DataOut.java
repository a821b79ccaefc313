/*
 * Writing side of the byte I/O. Implementations supply writeByte, and the defaults build
 * little-endian shorts, ints, longs and floating-point values from it and copy arrays or other
 * buffers byte by byte. isWritable and getSizeForWrite default to unlimited, so bounded
 * implementations override them to make the bulk writes stop.
 */
package io.aether.utils.dataio;

import io.aether.utils.HexUtils;

public interface DataOut {

    default void write(byte[] b) {
        final int r = write(b, 0, b.length);
        assert r == b.length;
    }

    default void write(int[] b) {
        final int r = write(b, 0, b.length);
        assert r == b.length;
    }

    /**
     * @return number of bytes actually written
     */
    default int write(byte[] b, int off, int len) {
        // Checks for room before each byte and returns how many were written when the room runs
        // out, without throwing.
        for (int i = off; i < (off + len); i++) {
            if (!isWritable())
                return i - off;

            writeByte(b[i]);
        }
        return len;
    }

    /**
     * @return number of ints actually written
     */
    default int write(int[] b, int off, int len) {
        for (int i = off; i < (off + len); i++) {
            // An int is written only while four bytes of room remain, so no int is split.
            if (getSizeForWrite() < 4)
                return i - off;

            writeInt(b[i]);
        }
        return len;
    }

    default void clear() {}

    default void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    void writeByte(int v);

    default void writeShort(int v) {
        // The cast selects the short overload below.
        writeShort((short) v);
    }

    default void writeShort(short v) {
        // Low byte first: 0x1234 becomes 34 12. writeInt writes its low short first, so 0x12345678
        // becomes 78 56 34 12.
        writeByte((byte) v);
        writeByte((byte) (v >>> 8));
    }

    default void writeChar(char v) {
        writeShort((short) v);
    }

    default void writeInt(int v) {
        writeShort((short) v);
        writeShort((short) (v >>> 16));
    }

    default void writeLong(long v) {
        writeInt((int) v);
        writeInt((int) (v >>> 32));
    }

    default void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    default void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    default boolean isWritable() {
        return true;
    }

    default int getSizeForWrite() {
        return Integer.MAX_VALUE;
    }

    default void writeHexBytes(String hex) {
        write(HexUtils.hexToBytes(hex));
    }

    default void write(DataInOut data) {
        final int r = write(data.data, data.readPos, data.writePos - data.readPos);
        assert r == data.getSizeForRead();
        // The written bytes are taken from the source, which is emptied once all of them are
        // written; the assert checks that they all fit.
        data.readPos += r;
        if (data.readPos == data.writePos) {
            data.readPos = 0;
            data.writePos = 0;
        }
    }

    default void write(DataInOutStatic data) {
        final int r = write(data.data, data.readPos, data.writePos - data.readPos);
        // The assertion runs only when assertions are enabled; without it, a partial write leaves
        // the bytes that did not fit unread in the source.
        assert r == data.getSizeForRead();
        data.readPos += r;
        if (data.readPos == data.writePos) {
            data.readPos = 0;
            data.writePos = 0;
        }
    }

    default void write(DataIn data) {
        // Whether the source is consumed depends on its toArray: DataInOut clears itself, while
        // ByteBufferDataIO keeps its bytes.
        write(data.toArray());
    }
}
