/*
 * Declares no members; implementing it only tags a type.
 */
package io.aether.utils.streams;

public interface ThreadSafe {
}
