/*
 * Base class for local LoginApi implementations that hold the peer's API object, typed as RT.
 */
package io.aether.api.clientserverregapi;

public abstract class LoginApiLocal<RT> implements LoginApi {
    protected final RT remoteApi;
    public RT getRemoteApi() {return remoteApi;}

    protected LoginApiLocal(RT remoteApi) {this.remoteApi = remoteApi;}
}
