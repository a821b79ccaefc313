package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.RemoteApi;

/**
 * ServerApiByUid type whose instances are also RemoteApi proxies.
 */
public interface ServerApiByUidRemote extends ServerApiByUid, RemoteApi {

}
