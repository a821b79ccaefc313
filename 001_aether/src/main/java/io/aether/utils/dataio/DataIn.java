/*
 * Reading side of the byte I/O. Implementations supply getSizeForRead, readUByte and indexOf. The
 * defaults build multi-byte little-endian values, bulk reads, skips and copies out of single
 * unsigned bytes, and they consume what they read.
 */
package io.aether.utils.dataio;

import java.io.IOException;
import java.io.OutputStream;

public interface DataIn {

    default int writeTo(OutputStream out) throws IOException {
        byte[] d = toArray();
        out.write(d);
        return d.length;
    }


    int getSizeForRead();

    default int read(byte[] b) {
        return read(b, 0, b.length);
    }

    default int read(int[] b) {
        return read(b, 0, b.length);
    }

    /**
     * @return number of read bytes
     */
    default int read(byte[] b, int offset, int len) {
        // The count is clipped to the end of the array, not to the bytes available: offset 8 and
        // len 5 on a 10-byte array reads 2.
        final int endIndex = Math.min(offset + len, b.length);
        for (int i = offset; i < endIndex; i++) {
            b[i] = readByte();
        }

        return endIndex - offset;
    }

    /**
     * @return number of read ints
     */
    default int read(int[] b, int offset, int len) {
        final int endIndex = Math.min(offset + len, b.length);
        for (int i = offset; i < endIndex; i++) {
            b[i] = readInt();
        }

        return endIndex - offset;
    }

    default boolean isEmpty() {
        return getSizeForRead() == 0;
    }

    default void skipBytes(int n) {
        for (int i = 0; i < n; i++)
            readUByte();
    }

    default boolean isReadable() {
        return getSizeForRead() != 0;
    }

    default boolean readBoolean() {
        return readUByte() != 0;
    }

    default byte readByte() {
        return (byte) readUByte();
    }

    int readUByte();

    default DataIO readSubData(int length) {
        final DataInOutStatic res = new DataInOutStatic(length);
        read(res.data);
        return res;
    }

    default short readShort() {
        return (short) readUShort();
    }

    default int readUShort() {
        // Little-endian: the first byte read is the low one, so bytes 0x34 then 0x12 give 0x1234.
        int res = 0;
        for (int i = 0; i < Short.BYTES; i++)
            res |= (readUByte() & 0xff) << (8 * i);
        return res;
    }

    default char readChar() {
        return (char) readUShort();
    }

    default int readInt() {
        int res = 0;
        // readUByte returns 0..255, so no sign bits spread. The fourth byte lands in bits 24-31
        // and can make the result negative.
        for (int i = 0; i < Integer.BYTES; i++)
            res |= readUByte() << (8 * i);
        return res;
    }

    default long readUInt() {
        long res = 0;
        // Unlike readInt, the long accumulator keeps bytes FF FF FF FF as 4294967295 rather than
        // -1.
        for (int i = 0; i < Integer.BYTES; i++)
            res |= ((long) readUByte()) << (8 * i);
        return res;
    }

    default long readLong() {
        long res = 0;
        // Each byte is widened to long before the shift because an int shift uses only the low
        // five bits of the count, so shifts of 32 and more would wrap.
        for (int i = 0; i < Long.BYTES; i++)
            res |= ((long) readUByte()) << (8 * i);
        return res;
    }

    default float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    default double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * write to new not shared byte array
     *
     * @return byte[] filled with data in this DataIn
     */
    default byte[] toArray() {
        // The array is sized to what is unread now and filled by read, so the source is consumed
        // and the caller gets its own array.
        byte[] d = new byte[getSizeForRead()];
        read(d);
        return d;
    }

    default void skipAllBytes() {
        // Counts down from the size taken at the start, reading one byte per step.
        for (int i = getSizeForRead(); i > 0; i--)
            readUByte();
    }

    int indexOf(int limit, byte val);

    default byte[] readBytes(int len) {
        final byte[] res = new byte[len];
        read(res);
        return res;
    }
}
