/*
 * Contract for one server connection: read control, writes and close tied to futures, activity
 * state, both API objects and its context.
 */
package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;

public interface ServerConnection<LT,RT extends RemoteApi> {
    void read();
    void stopRead();
    void write(byte[] data, AFuture future);
    AFuture close();
    boolean isActive();
    LT localApi();
    RT remoteApi();
    FastFutureContext getContext();
}
