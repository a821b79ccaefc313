/*
 * One type for byte buffers that both read and write.
 */
package io.aether.utils.dataio;

public interface DataIO extends DataIn, DataOut {
}
