/*
 * Combines ServerApiByUidClient with RemoteApi in one interface and declares nothing more.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.RemoteApi;

public interface ServerApiByUidClientRemote extends ServerApiByUidClient, RemoteApi {

}
