package io.aether.utils.flow;

/**
 * A FlowInt over a source known in full up front.
 */
public interface FlowCompletedInt extends FlowInt {
}
