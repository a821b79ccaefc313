package io.aether.utils;

import io.aether.utils.interfaces.AFunction;

import java.util.concurrent.ConcurrentHashMap;

/**
 * get on an absent key stores and returns the value the factory makes for it.
 */
public class ConcurrentHashMapWithDefault<K, V> extends ConcurrentHashMap<K, V> {
    private final AFunction<K, V> factory;

    public ConcurrentHashMapWithDefault(AFunction<K, V> factory) {
        this.factory = factory;
    }

    @Override
    public V get(Object key) {
        return computeIfAbsent(RU.cast(key), factory);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.get(key) != null;
    }
}
