package io.aether.api.clientserverregapi;

import io.aether.api.clientserverapi.ClientApiSafe;
import io.aether.net.fastMeta.RemoteApi;

/**
 * ClientApiSafe type whose instances are also RemoteApi proxies.
 */
public interface ClientApiSafeRemote extends ClientApiSafe, RemoteApi {

}
