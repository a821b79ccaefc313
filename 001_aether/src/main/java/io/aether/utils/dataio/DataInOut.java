/*
 * Growable byte buffer over a plain array with separate read and write positions. Writes append at
 * writePos and enlarge the array when it is full; reads take bytes from readPos. When a read
 * catches up with the write position, trim resets both to zero so the array is reused from its
 * start. The fields are public, and DataOut's write(DataInOut) moves them directly. Multi-byte
 * values use little-endian order.
 */
package io.aether.utils.dataio;

import io.aether.utils.BufferPool;
import io.aether.utils.HexUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * byte io which grows infinitely
 */
public class DataInOut implements DataIO {

    /**
     * The unread bytes are data from readPos up to writePos; the methods assume readPos <=
     * writePos <= data.length.
     */
    public byte[] data;
    public int writePos;
    public int readPos;

    /**
     * Adopts the array without copying and treats its first len bytes as written and unread.
     */
    public DataInOut(byte[] data, int len) {
        this.data = data;
        this.writePos = len;
    }

    public DataInOut() {
        this(100);
    }

    public DataInOut(int initSize) {
        data = new byte[initSize];
    }

    public DataInOut(byte[] data) {
        this.data = data;
        this.writePos = data.length;
    }

    public static final BufferPool POOL = new BufferPool(4096);

    @Override
    public byte[] toArray() {
        // The unread size equals the array length only when the whole array is unread. In that
        // case the array itself is handed over and replaced by a fresh one of the same size, which
        // avoids a copy. Either way the buffer ends empty.
        if (data.length == getSizeForRead()) {
            final byte[] d = data;
            data = new byte[d.length];
            clear();
            return d;
        }
        final byte[] r = Arrays.copyOfRange(data, readPos, writePos);
        clear();
        return r;
    }

    @Override
    public String toString() {
        return HexUtils.toHexString(data, readPos, writePos);
    }

    @Override
    public void write(DataIn data) {
        final int needEnd = writePos + data.getSizeForRead();
        // Grows to twice the needed end: writePos 90, capacity 100 and 20 incoming bytes give
        // needEnd 110 and a 220-byte array.
        if (needEnd >= this.data.length)
            this.data = Arrays.copyOf(this.data, needEnd * 2);
        // Reads straight into the backing array at writePos, then moves writePos to the computed
        // end.
        data.read(this.data, writePos, data.getSizeForRead());
        writePos = needEnd;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Adopts the array as fully written and unread.
     */
    public void setData(byte[] data) {
        this.data = data;
        writePos = data.length;
        readPos = 0;
    }

    public int getWritePos() {
        return writePos;
    }

    public void setWritePos(int writePos) {
        this.writePos = writePos;
    }

    public int getReadPos() {
        return readPos;
    }

    public void setReadPos(int readPos) {
        this.readPos = readPos;
    }

    @Override
    public void clear() {
        writePos = 0;
        readPos = 0;
    }

    public void compact() {
        // Moves the unread tail to the front: readPos 30 and writePos 50 copy 20 bytes to indexes
        // 0..19 and set writePos to 20. Nothing changes when readPos is already 0.
        if (readPos > 0) {
            final int tailLen = writePos - readPos;

            if (tailLen > 0)
                System.arraycopy(data, readPos, data, 0, tailLen);

            writePos = tailLen;
            readPos = 0;
        }
    }

    @Override
    public int readInt() {
        // Checks that four bytes are there before consuming any, so a short buffer throws without
        // moving readPos. trim then resets the positions if this read emptied the buffer.
        if (readPos + 4 > writePos)
            throw new IllegalStateException();

        int res = 0;
        for (int i = 0; i < Integer.BYTES; i++)
            res |= readUByte0() << (8 * i);

        trim();
        return res;
    }

    @Override
    public long readLong() {
        if (readPos + 8 > writePos)
            throw new IllegalStateException();

        long res = 0;
        for (int i = 0; i < Long.BYTES; i++)
            res |= ((long) readUByte0()) << (8 * i);

        trim();
        return res;
    }

    @Override
    public int readUShort() {
        if (readPos + 2 > writePos)
            throw new IllegalStateException();

        int res = 0;
        for (int i = 0; i < 2; i++)
            res |= (readUByte0() & 0xff) << (8 * i);

        trim();
        return res;
    }

    public byte[] toArrayCopy() {
        return Arrays.copyOfRange(data, readPos, writePos);
    }

    @Override
    public int getSizeForRead() {
        return writePos - readPos;
    }

    @Override
    public int writeTo(OutputStream out) throws IOException {
        // Writes the unread bytes to the stream without advancing readPos, so they stay readable
        // afterwards.
        out.write(data, readPos, getSizeForRead());
        return getSizeForRead();
    }

    @Override
    public int read(byte @NotNull [] b, int offset, int len) {
        final int a = getSizeForRead();
        // Copies the smallest of len, the array length and the unread count, and returns that
        // count.
        final int l = Math.min(Math.min(len, b.length), a);
        if (l > 0) {
            System.arraycopy(data, readPos, b, offset, l);
            readPos += l;
        }
        trim();
        return l;
    }

    public void trim() {
        if (writePos == readPos) {
            writePos = 0;
            readPos = 0;
        }
    }

    /**
     * Reads with no bounds check and no trim; callers check the size first and trim afterwards.
     */
    private int readUByte0() {
        return Byte.toUnsignedInt(data[readPos++]);
    }

    @Override
    public void skipAllBytes() {
        // Drops the unread bytes by resetting both positions and keeps the array.
        writePos = 0;
        readPos = 0;
    }

    @Override
    public int indexOf(int limit, byte val) {
        // limit is an absolute array index, and the result is an index into data, not an offset
        // from readPos.
        for (int i = readPos; i < Math.min(limit, writePos); i++) {
            if (data[i] == val)
                return i;
        }
        return -1;
    }

    @Override
    public void skipBytes(int n) {
        // readPos <= writePos afterwards is a precondition, checked here only by the assertion.
        readPos += n;
        assert readPos <= writePos;
        trim();
    }

    @Override
    public void write(byte @NotNull [] b) {
        checkSize(b.length);
        System.arraycopy(b, 0, data, writePos, b.length);
        writePos += b.length;
    }

    @Override
    public int write(byte @NotNull [] b, int off, int len) {
        checkSize(len);
        System.arraycopy(b, off, data, writePos, len);
        writePos += len;
        return len;
    }

    @Override
    public int readUByte() {
        assert (readPos < writePos);
        int res = readUByte0();
        trim();
        return res;
    }

    @Override
    public void writeByte(int v) {
        // Doubles the array when it is full; max(1, ...) lets a zero-length array grow to one
        // byte.
        if (writePos >= data.length) {
            data = Arrays.copyOf(data, Math.max(1, data.length * 2));
        }
        data[writePos++] = (byte) v;
    }

    public void checkSize(int size) {
        // Grows to 1.3 times the needed end: writePos 100 and 50 more bytes give a 195-byte array.
        if (data.length - writePos < size)
            data = Arrays.copyOf(data, (int) ((writePos + size) * 1.3));
    }
}
