/*
 * Keeps a fixed-capacity little-endian heap ByteBuffer and lets callers mix reads and writes by
 * switching the buffer between a write mode and a read mode when needed. Every write method first
 * puts the buffer in write mode and every read method puts it in read mode, through flipBuffer.
 * Bytes written but not yet read survive each switch. Size queries read position, limit and
 * remaining according to the current mode.
 */
package io.aether.utils.dataio;

import io.aether.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferDataIO implements DataIO {

    /**
     * Little-endian order matches the order DataIn and DataOut build values in by hand, so values
     * written here read back the same through the other implementations.
     */
    private final ByteBuffer buffer;
    /**
     * When true, position marks the end of written data and limit is the capacity. When false,
     * position is the next byte to read and limit is the end of written data.
     */
    private boolean isWriting;

    public ByteBufferDataIO(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        this.isWriting = true;
    }

    @Override
    public int getSizeForWrite() {
        // In read mode, capacity minus the unread bytes is the space compact will leave free on
        // the next switch to writing: capacity 16 with 5 unread gives 11.
        if (!isWriting)
            return buffer.capacity() - buffer.remaining();
        return buffer.remaining();
    }

    @Override
    public boolean isWritable() {
        return getSizeForWrite() > 0;
    }

    @Override
    public void clear() {
        buffer.clear();
        isWriting = true;
    }

    @Override
    public int getSizeForRead() {
        if (!isWriting)
            return buffer.remaining();

        // In write mode the position counts every byte from index 0, and that range holds the
        // unread bytes because compact moved them to the front.
        return buffer.position();
    }

    /**
     * Going from writing to reading uses flip, so reading starts at 0 and stops at the written
     * end. Going from reading to writing uses compact, which moves the unread tail to the front
     * and puts the position after it. Example: capacity 8, six bytes written, four read, then a
     * write: compact moves 2 bytes to index 0 and leaves 6 bytes free.
     */
    private void flipBuffer() {
        if (isWriting)
            buffer.flip();
        else
            buffer.compact();
        isWriting = !isWriting;
    }

    @Override
    public int read(byte[] b, int offset, int len) {
        if (isWriting)
            flipBuffer();

        final int remaining = buffer.remaining();
        // Copies the smallest of len, the array length and the unread count, and returns that
        // count; with nothing unread it returns 0 instead of throwing.
        final int l = Math.min(Math.min(len, b.length), remaining);
        if (l > 0) {
            buffer.get(b, offset, l);
        }
        return l;
    }

    @Override
    public void write(byte[] b) {
        if (!isWriting)
            flipBuffer();

        // The size is checked before put, so an oversized array fails as IllegalStateException and
        // writes nothing.
        if (b.length > buffer.remaining())
            throw new IllegalStateException();

        buffer.put(b);
    }

    @Override
    public int write(byte[] b, int off, int len) {
        if (!isWriting)
            flipBuffer();

        final int l = Math.min(len, buffer.remaining());
        buffer.put(b, off, l);
        return l;
    }

    @Override
    public void writeShort(int v) {
        if (!isWriting)
            flipBuffer();

        // Each fixed-size write checks the room first and throws IllegalStateException without
        // writing anything when too few bytes remain.
        if (buffer.remaining() < Short.BYTES)
            throw new IllegalStateException();

        buffer.putShort((short) v);
    }

    @Override
    public short readShort() {
        if (isWriting)
            flipBuffer();

        // Each fixed-size read checks that enough bytes lie between position and limit, and throws
        // RuntimeException with the position unchanged otherwise.
        if (buffer.position() + Short.BYTES > buffer.limit())
            throw new RuntimeException();

        return buffer.getShort();
    }

    @Override
    public void writeInt(int v) {
        if (!isWriting)
            flipBuffer();

        if (buffer.remaining() < Integer.BYTES)
            throw new IllegalStateException();

        buffer.putInt(v);
    }

    @Override
    public int readInt() {
        if (isWriting)
            flipBuffer();

        if (buffer.position() + Integer.BYTES > buffer.limit())
            throw new RuntimeException();

        return buffer.getInt();
    }

    @Override
    public void writeLong(long v) {
        if (!isWriting)
            flipBuffer();

        if (buffer.remaining() < Long.BYTES)
            throw new IllegalStateException();

        buffer.putLong(v);
    }

    @Override
    public long readLong() {
        if (isWriting)
            flipBuffer();

        if (buffer.position() + Long.BYTES > buffer.limit())
            throw new RuntimeException();

        return buffer.getLong();
    }

    @Override
    public void writeFloat(float v) {
        if (!isWriting)
            flipBuffer();

        if (buffer.remaining() < Float.BYTES)
            throw new IllegalStateException();

        buffer.putFloat(v);
    }

    @Override
    public float readFloat() {
        if (isWriting)
            flipBuffer();

        if (buffer.position() + Float.BYTES > buffer.limit())
            throw new RuntimeException();

        return buffer.getFloat();
    }

    @Override
    public void writeDouble(double v) {
        if (!isWriting)
            flipBuffer();

        if (buffer.remaining() < Double.BYTES)
            throw new IllegalStateException();

        buffer.putDouble(v);
    }

    @Override
    public double readDouble() {
        if (isWriting)
            flipBuffer();

        if (buffer.position() + Double.BYTES > buffer.limit())
            throw new RuntimeException();

        return buffer.getDouble();
    }

    @Override
    public void writeBoolean(boolean v) {
        if (!isWriting)
            flipBuffer();

        writeByte(v ? 1 : 0);
    }

    @Override
    public boolean readBoolean() {
        if (isWriting)
            flipBuffer();

        return readUByte() != 0;
    }

    @Override
    public byte[] toArray() {
        if (!isWriting)
            flipBuffer();

        // Copies bytes 0 up to position, which are all the bytes not yet read, without consuming
        // them. array() works here because allocate makes a heap buffer whose content starts at
        // index 0.
        if (buffer.position() == 0)
            return new byte[0];

        byte[] array = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, array, 0, buffer.position());
        return array;
    }

    @Override
    public void skipBytes(int n) {
        if (isWriting)
            flipBuffer();

        // Skipping past the written end throws and leaves the position where it was.
        if (n > buffer.remaining())
            throw new IllegalStateException("Not enough bytes to skip");

        buffer.position(buffer.position() + n);
    }

    @Override
    public boolean isEmpty() {
        return getSizeForRead() == 0;
    }

    @Override
    public void skipAllBytes() {
        if (isWriting)
            flipBuffer();
        // Drops the unread bytes by moving the position to the limit, so the next switch to
        // writing reclaims the whole capacity.
        buffer.position(buffer.limit());
    }

    @Override
    public int indexOf(int limit, byte val) {
        if (isWriting)
            flipBuffer();
        // limit is an absolute index into the backing buffer, not a count from the read position,
        // and the returned index is absolute too: with position 4 and a match at index 6, it
        // returns 6.
        for (int i = buffer.position(); i < Math.min(limit, buffer.limit()); i++) {
            if (buffer.get(i) == val)
                return i;
        }
        return -1;
    }

    @Override
    public DataIO readSubData(int length) {
        if (isWriting)
            flipBuffer();
        // The copy has capacity length and comes back in write mode; when fewer than length bytes
        // are unread, it holds only those.
        ByteBufferDataIO res = new ByteBufferDataIO(length);
        for (int i = 0; i < length && buffer.hasRemaining(); i++) {
            res.writeByte(buffer.get());
        }
        return res;
    }

    @Override
    public void writeHexBytes(String hex) {
        if (!isWriting)
            flipBuffer();
        byte[] bytes = HexUtils.hexToBytes(hex);
        // The whole decoded array is checked against the free space before anything is written.
        if (bytes.length > buffer.remaining())
            throw new IllegalStateException();

        buffer.put(bytes);
    }

    @Override
    public void write(DataInOut data) {
        if (!isWriting)
            flipBuffer();
        // The inherited method calls the write(byte[], int, int) defined here, which stores only
        // what fits and returns that count.
        DataIO.super.write(data);
    }

    @Override
    public void write(DataInOutStatic data) {
        if (!isWriting)
            flipBuffer();
        DataIO.super.write(data);
    }

    @Override
    public void write(DataIn data) {
        if (!isWriting)
            flipBuffer();
        // Goes through write(byte[]), so a source larger than the free space throws
        // IllegalStateException.
        write(data.toArray());
    }

    @Override
    public int readUByte() {
        if (isWriting)
            flipBuffer();

        // The empty check raises an IllegalStateException that carries a message, before get can
        // fail.
        if (!buffer.hasRemaining())
            throw new IllegalStateException("No bytes available for reading");

        return Byte.toUnsignedInt(buffer.get());
    }

    @Override
    public void writeByte(int b) {
        // Switches to write mode if needed. On a full buffer, put throws
        // BufferOverflowException.
        if (!isWriting)
            flipBuffer();
        buffer.put((byte) (b & 0xff));
    }
}
