/*
 * Fixed-size byte buffer over an array that is never replaced. Writes fill data from writePos,
 * reads take bytes from readPos, and the capacity is the array length. Unlike DataInOut, it does
 * not reset the positions when reads catch up, so space comes back only through clear or the
 * setters. Multi-byte reads are little-endian and are checked against writePos.
 */
package io.aether.utils.dataio;

import io.aether.utils.HexUtils;

import org.jetbrains.annotations.NotNull;

/**
 * byte io which can't grow
 */
public class DataInOutStatic implements DataIO {

    public final byte[] data;
    public int writePos;
    public int readPos;

    public DataInOutStatic(int initSize) {
        this(new byte[initSize], 0, 0);
    }

    public DataInOutStatic(byte[] ar) {
        this(ar, 0, ar.length);
    }

    /**
     * Wraps the array without copying, so the caller and this buffer share the same bytes.
     */
    public DataInOutStatic(byte[] ar, int readPos, int writePos) {
        data = ar;
        this.readPos = readPos;
        this.writePos = writePos;
    }

    @Override
    public void skipBytes(int n) {
        // readPos is advanced before the check, so it stays advanced when the exception is thrown.
        // The bound used here is the array length.
        readPos += n;

        if (data.length < readPos)
            throw new IllegalStateException("data.length(" + data.length +") < readPos(" + readPos + ")");
    }

    @Override
    public String toString() {
        return HexUtils.toHexString(data, readPos, writePos);
    }

    public byte[] getData() {
        return data;
    }

    public int getReadPos() {
        return readPos;
    }

    public void setReadPos(int readPos) {
        this.readPos = readPos;
    }

    public int getWritePos() {
        return writePos;
    }

    public void setWritePos(int writePos) {
        assert writePos <= data.length;
        this.writePos = writePos;
    }

    @Override
    public int getSizeForWrite() {
        // Space is measured against the array length; DataOut's default bulk writes use this to
        // stop once the array is full.
        return data.length - writePos;
    }

    @Override
    public boolean isWritable() {
        return writePos < data.length;
    }

    @Override
    public void clear() {
        writePos = 0;
        readPos = 0;
    }

    @Override
    public int getSizeForRead() {
        return writePos - readPos;
    }

    @Override
    public int read(byte @NotNull [] b, int offset, int len) {
        final int a = getSizeForRead();
        final int l = Math.min(Math.min(len, b.length), a);
        if (l > 0) {
            System.arraycopy(data, readPos, b, offset, l);
            readPos += l;
        }
        return l;
    }

    @Override
    public void write(byte @NotNull [] b) {
        // Throws before copying when the whole array doesn't fit, so nothing is written.
        if (b.length > data.length - writePos)
            throw new IllegalStateException();
        System.arraycopy(b, 0, data, writePos, b.length);
        writePos += b.length;
    }

    @Override
    public int write(byte @NotNull [] b, int off, int len) {
        // Writes only what fits and returns that count: a 10-byte array with writePos 8 and len 5
        // stores 2 bytes.
        final int l = Math.min(len, data.length - writePos);
        System.arraycopy(b, off, data, writePos, l);
        writePos += l;
        return l;
    }

    @Override
    public int readInt() {
        // Checks that four bytes are available before reading, so a failed read leaves readPos
        // where it was.
        if (readPos + 4 > writePos)
            throw new IndexOutOfBoundsException("Read position [" + readPos + "] > write position [" + writePos + "]");

        int res = 0;
        for (int i = 0; i < 4; i++)
            res |= Byte.toUnsignedInt(data[readPos++]) << (8 * i);

        return res;
    }

    @Override
    public long readLong() {
        if (readPos + 8 > writePos)
            throw new IndexOutOfBoundsException("Read position [" + readPos + "] > write position [" + writePos + "]");

        long res = 0;
        for (int i = 0; i < 8; i++)
            res |= Byte.toUnsignedLong(data[readPos++]) << (8 * i);

        return res;
    }

    @Override
    public int readUByte() {
        if (readPos >= writePos)
            throw new IllegalStateException("Read position [" + readPos + "] >= write position [" + writePos + "]");
        return Byte.toUnsignedInt(data[readPos++]);
    }

    @Override
    public byte[] toArray() {
        // When the whole array is unread, returns the backing array itself without consuming it.
        // Otherwise the default copies the unread bytes and consumes them.
        if (readPos == 0 && writePos == data.length)
            return data;
        return DataIO.super.toArray();
    }

    @Override
    public int indexOf(int limit, byte val) {
        for (int i = readPos; i < writePos && i < limit; i++) {
            if (data[i] == val)
                return i;
        }
        return -1;
    }

    @Override
    public void writeByte(int v) {
        // Has no room check: writing past the array end throws ArrayIndexOutOfBoundsException.
        data[writePos++] = (byte) v;
    }

    public int total() {
        return data.length;
    }

    /**
     * Parses text in the form Arrays.toString gives, such as "[1, -2, 3]": the brackets are
     * removed and the rest is split on comma-space. Blank text or "[]" gives an empty buffer. Each
     * item must fit in -128..127, or parseByte throws NumberFormatException.
     */
    public static DataInOutStatic ofBytes(String s) {
        s = s.replaceAll("\\[", "");
        s = s.replaceAll("]", "");
        String[] ss = s.trim().isEmpty() ? new String[0] : s.split(", ");
        final byte[] bb = new byte[ss.length];
        for (int i = 0; i < bb.length; i++) {
            bb[i] = Byte.parseByte(ss[i].trim());
        }
        // The result is fully written, with readPos 0 and writePos at the end.
        return new DataInOutStatic(bb);
    }
}
