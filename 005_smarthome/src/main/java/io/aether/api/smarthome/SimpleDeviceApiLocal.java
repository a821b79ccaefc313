/*
 * Base for local SimpleDeviceApi implementations, holding a remote handle of type RT that is set
 * once at construction.
 */
package io.aether.api.smarthome;

public abstract class SimpleDeviceApiLocal<RT> implements SimpleDeviceApi {

    protected final RT remoteApi;

    public RT getRemoteApi() {
        return remoteApi;
    }

    protected SimpleDeviceApiLocal(RT remoteApi) {
        this.remoteApi = remoteApi;
    }

}
