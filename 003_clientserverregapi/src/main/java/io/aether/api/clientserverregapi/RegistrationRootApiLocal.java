/*
 * Base for local RegistrationRootApi implementations; keeps the remote handle of type RT given to
 * its constructor.
 */
package io.aether.api.clientserverregapi;

public abstract class RegistrationRootApiLocal<RT> implements RegistrationRootApi {

    protected final RT remoteApi;
	public RT getRemoteApi() {
		return remoteApi;
	}
    protected RegistrationRootApiLocal(RT remoteApi) {
        this.remoteApi = remoteApi;
    }
}
