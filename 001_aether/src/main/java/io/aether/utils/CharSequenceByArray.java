/*
 * Reads chars from start (inclusive) to end (exclusive) of the shared array. subSequence offsets
 * are relative to this view and give another view over the same array, while toString copies the
 * range.
 */
package io.aether.utils;

/**
 * A CharSequence over a range of a char array, without copying; writes to data show through.
 */
public class CharSequenceByArray implements CharSequence {
    public final char[] data;
    private final int start;
    private final int end;

    public CharSequenceByArray(char[] data) {
        this(data, 0, data.length);
    }

    public CharSequenceByArray(char[] data, int start, int end) {
        this.data = data;
        this.start = start;
        this.end = end;
    }

    @Override
    public int length() {
        return end - start;
    }

    @Override
    public char charAt(int index) {
        // The index is relative to start, so charAt(0) reads data[start].
        return data[start + index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Offsets add to this view's start: on a view of 2..10, subSequence(1, 3) covers data[3]
        // and data[4].
        return new CharSequenceByArray(data, this.start + start, this.start + end);
    }

    @Override
    public String toString() {
        return new String(data, start, end - start);
    }
}
