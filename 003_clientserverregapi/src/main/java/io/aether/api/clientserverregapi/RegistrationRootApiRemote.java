/*
 * Proxy type returned by makeRemote: the root calls plus RemoteApi's flush and context access.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.RemoteApi;

public interface RegistrationRootApiRemote extends RegistrationRootApi, RemoteApi {
}
