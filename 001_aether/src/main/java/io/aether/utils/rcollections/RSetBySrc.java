/*
 * Adapts a plain Set to RSet, taking the shared collection logic from RCollectionBySrc over that
 * source and the set defaults from RSet.
 */
package io.aether.utils.rcollections;

import java.util.Set;

public class RSetBySrc<E> extends RCollectionBySrc<E> implements RSet<E> {
    public RSetBySrc(Set<E> src) {
        super(src);
    }
}
