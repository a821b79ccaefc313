/*
 * Reads a byte array in order through an index that only grows, so the flow is spent after
 * array.length calls to nextByte.
 */
package io.aether.utils.flow;

import it.unimi.dsi.fastutil.bytes.ByteIterator;

/**
 * A Flow of bytes: its own iterator, read once.
 */
public interface FlowByte extends ByteIterator {

    static FlowByte of(byte[] array) {
        return new FlowByte() {
            int pos;

            @Override
            public boolean hasNext() {
                return pos < array.length;
            }

            @Override
            public byte nextByte() {
                return array[pos++];
            }
        };
    }
}
