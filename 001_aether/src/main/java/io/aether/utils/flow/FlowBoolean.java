package io.aether.utils.flow;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;

/**
 * A Flow of booleans: its own iterator, read once.
 */
public interface FlowBoolean extends BooleanIterator {
}
