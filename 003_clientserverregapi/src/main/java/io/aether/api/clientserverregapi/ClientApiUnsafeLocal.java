/*
 * Base class for local ClientApiUnsafe implementations, which receive the peer's API object once,
 * through the constructor.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.clientserverapi.ClientApiUnsafe;

public abstract class ClientApiUnsafeLocal<RT> implements ClientApiUnsafe {
    protected final RT remoteApi;
    public RT getRemoteApi() {return remoteApi;}

    protected ClientApiUnsafeLocal(RT remoteApi) {this.remoteApi = remoteApi;}
}
