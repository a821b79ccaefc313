/*
 * Abstract base for a local ServerRegistrationApi implementation that keeps a remote handle of
 * type RT, fixed at construction.
 */
package io.aether.api.clientserverapi;

public abstract class ServerRegistrationApiLocal<RT> implements ServerRegistrationApi {
    protected final RT remoteApi;

    public RT getRemoteApi() {
        return remoteApi;
    }

    protected ServerRegistrationApiLocal(RT remoteApi) {
        this.remoteApi = remoteApi;
    }
}
