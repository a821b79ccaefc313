/*
 * NodeUp that uses the single type T for both parameters.
 */
package io.aether.utils.streams;

public interface NodeUp2<T> extends NodeUp<T,T> {
}
