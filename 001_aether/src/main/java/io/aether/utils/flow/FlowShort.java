/*
 * Reads a short array in order through an index that only grows, so the flow is spent after
 * array.length calls to nextShort.
 */
package io.aether.utils.flow;

import it.unimi.dsi.fastutil.shorts.ShortIterator;

/**
 * A Flow of shorts: its own iterator, read once.
 */
public interface FlowShort extends ShortIterator {

    static FlowShort of(short[] array) {
        return new FlowShort() {
            int pos;

            @Override
            public boolean hasNext() {
                return pos < array.length;
            }

            @Override
            public short nextShort() {
                return array[pos++];
            }
        };
    }
}
