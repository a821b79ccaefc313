/*
 * Passes each set operation to a key-set view of a ConcurrentHashMap, so many threads can use it
 * at once; AbstractSet builds equals, hashCode and the bulk operations on these.
 */
package io.aether.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash set over the key set of a ConcurrentHashMap.
 */
public class ConcurrentHashSet<T> extends AbstractSet<T> {
    private final Set<T> set = ConcurrentHashMap.newKeySet();

    @Override
    public boolean add(T t) {
        // A null element throws NullPointerException, since the backing map takes no null keys.
        return set.add(t);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator is weakly consistent: it never throws ConcurrentModificationException.
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public void clear() {
        set.clear();
    }
}
