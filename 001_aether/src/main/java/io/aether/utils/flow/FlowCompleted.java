package io.aether.utils.flow;

/**
 * A Flow over a source known in full up front (an array or a collection).
 */
public interface FlowCompleted<T> extends Flow<T> {
}
