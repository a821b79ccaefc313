/*
 * Handle for a broadcast endpoint: ready completes when usable, and send pushes a remote call
 * through the given API.
 */
package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.Destroyable;

public interface FastMetaBroadcast<LT> extends Destroyable {

    AFuture ready();

    <RT extends RemoteApi> void send(FastMetaApi<LT, RT> api, AConsumer<RT> vConsumer);

}
