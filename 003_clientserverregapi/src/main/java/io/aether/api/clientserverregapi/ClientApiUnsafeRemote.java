package io.aether.api.clientserverregapi;

import io.aether.api.clientserverapi.ClientApiUnsafe;
import io.aether.net.fastMeta.RemoteApi;

/**
 * ClientApiUnsafe type whose instances are also RemoteApi proxies.
 */
public interface ClientApiUnsafeRemote extends ClientApiUnsafe, RemoteApi {

}
