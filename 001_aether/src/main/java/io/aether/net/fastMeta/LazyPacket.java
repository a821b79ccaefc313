/*
 * Packet whose bytes are produced only when serialize writes them, while size reports the byte
 * count beforehand.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public interface LazyPacket {
    int size();

    void serialize(DataOut out);

    /**
     * size re-reads the unread count of data on each call, instead of fixing it at wrap time.
     */
    static LazyPacket of(DataIn data) {
        return new LazyPacket() {
            @Override
            public int size() {
                return data.getSizeForRead();
            }

            @Override
            public void serialize(DataOut out) {
                out.write(data);
            }
        };
    }
}
