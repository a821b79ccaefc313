package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.RemoteApi;

/**
 * LoginApi type whose instances are also RemoteApi proxies.
 */
public interface LoginApiRemote extends LoginApi, RemoteApi {
}
