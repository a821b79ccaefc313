/*
 * Base class for local AuthorizedApi implementations that hold the peer's API object, typed as RT.
 */
package io.aether.api.clientserverregapi;

public abstract class AuthorizedApiLocal<RT> implements AuthorizedApi {
    protected final RT remoteApi;
    public RT getRemoteApi() {return remoteApi;}

    protected AuthorizedApiLocal(RT remoteApi) {this.remoteApi = remoteApi;}
}
