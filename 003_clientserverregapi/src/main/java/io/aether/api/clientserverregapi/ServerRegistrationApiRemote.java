/*
 * Proxy type returned by makeRemote: the registration calls plus RemoteApi's flush and context
 * access.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.RemoteApi;

public interface ServerRegistrationApiRemote extends ServerRegistrationApi, RemoteApi {
}
