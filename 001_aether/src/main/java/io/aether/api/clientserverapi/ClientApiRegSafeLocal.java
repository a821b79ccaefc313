/*
 * Base for local implementations that keep a handle to the remote side, which is set once at
 * construction.
 */
package io.aether.api.clientserverapi;

public abstract class ClientApiRegSafeLocal<RT> implements ClientApiRegSafe {
    protected final RT remoteApi;

    public RT getRemoteApi() {
        return remoteApi;
    }

    protected ClientApiRegSafeLocal(RT remoteApi) {
        this.remoteApi = remoteApi;
    }
}
