/*
 * Wraps long arrays, LongIterables and LongIterators as one-pass FlowLong values, with toArray to
 * collect what remains. The iterable factory defers to the iterator factory, which only forwards
 * hasNext and nextLong.
 */
package io.aether.utils.flow;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.fastutil.longs.LongIterator;

/**
 * A Flow of longs: its own iterator, read once.
 */
public interface FlowLong extends LongIterator {

    static FlowLong of(long[] array) {
        return new FlowLong() {
            int pos;

            @Override
            public boolean hasNext() {
                return pos < array.length;
            }

            @Override
            public long nextLong() {
                return array[pos++];
            }
        };
    }

    static FlowLong of(LongIterable iterable) {
        return of(iterable.iterator());
    }

    static FlowLong of(LongIterator iterator) {
        return new FlowLong() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public long nextLong() {
                return iterator.nextLong();
            }
        };
    }

    /**
     * Drains the rest of the flow into a new array.
     */
    default long[] toArray() {
        // Grows a LongArrayList because the remaining length is not known; elements taken before
        // the call are not included, and a spent flow gives an empty array.
        LongArrayList res = new LongArrayList();
        while (hasNext()) {
            res.add(nextLong());
        }
        return res.toLongArray();
    }
}
