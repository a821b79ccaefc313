/*
 * Combines ServerRegistrationApi and RemoteApi into one type and adds no members.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.RemoteApi;

public interface ServerRegistrationApiRemote extends ServerRegistrationApi, RemoteApi {
}
