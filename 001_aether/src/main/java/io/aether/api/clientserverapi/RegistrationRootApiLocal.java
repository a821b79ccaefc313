/*
 * Abstract base for local RegistrationRootApi implementations, holding a handle of caller-chosen
 * type RT.
 */
package io.aether.api.clientserverapi;

public abstract class RegistrationRootApiLocal<RT> implements RegistrationRootApi {

    protected final RT remoteApi;

    public RT getRemoteApi() {
        return this.remoteApi;
    }

    protected RegistrationRootApiLocal(RT remoteApi) {
        this.remoteApi = remoteApi;
    }

}
