/*
 * Combines ServerApiByUid with RemoteApi in one interface and declares nothing more.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.RemoteApi;

public interface ServerApiByUidRemote extends ServerApiByUid, RemoteApi {

}
