/*
 * Base class for local ServerApiByUidClient implementations that keep the peer's API object, typed
 * as RT.
 */
package io.aether.api.clientserverregapi;

public abstract class ServerApiByUidClientLocal<RT> implements ServerApiByUidClient {
    protected final RT remoteApi;
    public RT getRemoteApi() {return remoteApi;}

    protected ServerApiByUidClientLocal(RT remoteApi) {this.remoteApi = remoteApi;}
}
