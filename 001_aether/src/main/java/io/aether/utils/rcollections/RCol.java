/*
 * Each call builds a fresh observable map or set backed by a new ConcurrentHashMap or concurrent
 * key set, so instances never share storage.
 */
package io.aether.utils.rcollections;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Factories for new, empty, thread-safe observable collections.
 */
public class RCol {
    public static <K, V> RMap<K, V> map() {
        return new RMapBySrc<>(new ConcurrentHashMap<>());
    }

    public static <T> RSet<T> set() {
        return new RSetBySrc<>(ConcurrentHashMap.newKeySet());
    }
}
