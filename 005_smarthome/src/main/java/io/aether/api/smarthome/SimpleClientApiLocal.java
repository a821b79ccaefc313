/*
 * Base for local SimpleClientApi implementations, holding a remote handle of type RT that is set
 * once at construction.
 */
package io.aether.api.smarthome;

public abstract class SimpleClientApiLocal<RT> implements SimpleClientApi {

    protected final RT remoteApi;

    public RT getRemoteApi() {
        return remoteApi;
    }

    protected SimpleClientApiLocal(RT remoteApi) {
        this.remoteApi = remoteApi;
    }

}
