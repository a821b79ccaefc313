package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.RemoteApi;

/**
 * ServerApiByUidClient type whose instances are also RemoteApi proxies.
 */
public interface ServerApiByUidClientRemote extends ServerApiByUidClient, RemoteApi {

}
