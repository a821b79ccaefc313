/*
 * Base class for local ServerApiByUid implementations that hold the peer's API object, typed as
 * RT.
 */
package io.aether.api.clientserverregapi;

public abstract class ServerApiByUidLocal<RT> implements ServerApiByUid {
    protected final RT remoteApi;
    public RT getRemoteApi() {return remoteApi;}

    protected ServerApiByUidLocal(RT remoteApi) {this.remoteApi = remoteApi;}
}
