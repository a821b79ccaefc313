/*
 * Builds one-pass int flows from an array or an IntIterable and adds two draining terminals, count
 * and join. The array source is marked FlowCompletedInt while the iterable source is not; each
 * reads its source live, through a position or one iterator.
 */
package io.aether.utils.flow;

import io.aether.utils.AString;

import it.unimi.dsi.fastutil.ints.IntIterable;
import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * A Flow of ints: its own iterator, read once.
 */
public interface FlowInt extends IntIterator {

    static FlowInt of(int[] array) {
        return new FlowCompletedInt() {
            int pos;

            @Override
            public boolean hasNext() {
                return pos < array.length;
            }

            @Override
            public int nextInt() {
                return array[pos++];
            }
        };
    }

    static FlowInt of(IntIterable iterable) {
        // The iterator is taken here, once, so every call on the returned flow advances this one
        // iterator.
        IntIterator it = iterable.iterator();
        return new FlowInt() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public int nextInt() {
                return it.nextInt();
            }
        };
    }

    /**
     * Drains the flow.
     */
    default int count() {
        int res = 0;
        while (hasNext()) {
            nextInt();
            res++;
        }
        return res;
    }

    /**
     * The delimiter goes only between elements, as in Flow.join(AString, String).
     */
    default void join(AString sb, String delimiter) {
        // With elements 1, 2, 3 and delimiter ", " this appends 1, 2, 3; an empty flow appends
        // nothing.
        boolean first = true;
        while (hasNext()) {
            if (first) first = false;
            else
                sb.add(delimiter);
            sb.add(nextInt());
        }
    }
}
