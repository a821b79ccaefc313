/*
 * Server callbacks that build the local API object for a new connection, then receive that object
 * with a close future when the connection ends.
 */
package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;

public interface ServerHandler<LT,RT extends RemoteApi>{
    LT onNewConnection(ServerConnection<LT,RT> connection,RT remoteApi);
    void onConnectionClose(LT localApi, AFuture closeFuture);
}
