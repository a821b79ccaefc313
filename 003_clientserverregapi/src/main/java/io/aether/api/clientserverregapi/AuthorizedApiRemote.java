package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.RemoteApi;

/**
 * AuthorizedApi type whose instances are also RemoteApi proxies.
 */
public interface AuthorizedApiRemote extends AuthorizedApi, RemoteApi {

}
