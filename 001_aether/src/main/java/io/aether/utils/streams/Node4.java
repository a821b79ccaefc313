/*
 * Node2 that uses the single type T on both sides.
 */
package io.aether.utils.streams;

public interface Node4<T> extends Node2<T, T> {
}
