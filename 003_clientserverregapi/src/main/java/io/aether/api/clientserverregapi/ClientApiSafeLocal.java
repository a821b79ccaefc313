/*
 * Base class for local ClientApiSafe implementations, which receive the peer's API object once,
 * through the constructor.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.clientserverapi.ClientApiSafe;

public abstract class ClientApiSafeLocal<RT> implements ClientApiSafe {
    protected final RT remoteApi;
    public RT getRemoteApi() {return remoteApi;}

    protected ClientApiSafeLocal(RT remoteApi) {this.remoteApi = remoteApi;}
}
