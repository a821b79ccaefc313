/*
 * Joins the API methods with RemoteApi, so stubs from SyncMapInternalApi.META.makeRemote also
 * expose their context.
 */
package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.RemoteApi;

public interface SyncMapInternalApiRemote extends SyncMapInternalApi, RemoteApi {
}
