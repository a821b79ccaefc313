/*
 * Base for local ServerRegistrationApi implementations; keeps the remote handle of type RT given
 * to its constructor.
 */
package io.aether.api.clientserverregapi;

public abstract class ServerRegistrationApiLocal<RT> implements ServerRegistrationApi {

    protected final RT remoteApi;
	public RT getRemoteApi() {
		return remoteApi;
	}
    protected ServerRegistrationApiLocal(RT remoteApi) {
        this.remoteApi = remoteApi;
    }
}
