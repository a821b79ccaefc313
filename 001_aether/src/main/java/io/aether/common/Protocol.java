/*
 * Two-way byte transform: each method takes a buffer value and hands its output to the given
 * consumer.
 */
package io.aether.common;

import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.streams.Value;

public interface Protocol {
    void fromSocket(Value<byte[]> outBuf, AConsumer<Value<byte[]>> enc);
    void toSocket(Value<byte[]> rawInput, AConsumer<Value<byte[]>> dec);
}
