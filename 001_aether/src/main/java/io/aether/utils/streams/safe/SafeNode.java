package io.aether.utils.streams.safe;

import io.aether.utils.streams.Node4;

/**
 * A reliable byte stream node: byte arrays in every direction.
 */
public interface SafeNode<T> extends Node4<byte[]> {
}
