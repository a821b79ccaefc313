/*
 * Combines PeerAuthorizedApi's calls with RemoteApi; makeRemote returns an implementation of it.
 */
package io.aether.api.peerapi;

import io.aether.net.fastMeta.RemoteApi;

public interface PeerAuthorizedApiRemote extends PeerAuthorizedApi, RemoteApi {
}
