/*
 * Marks the remote view of ClientApiRegSafe by combining it with RemoteApi.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.RemoteApi;

public interface ClientApiRegSafeRemote extends ClientApiRegSafe, RemoteApi {
}
