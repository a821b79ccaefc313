/*
 * Abstract base for local ClientApiRegSafe handlers that keeps the remote handle given at
 * construction.
 */
package io.aether.api.clientserverregapi;

public abstract class ClientApiRegSafeLocal<RT> implements ClientApiRegSafe {
	
	protected final RT remoteApi;
	
	public RT getRemoteApi() { return remoteApi; }
	protected ClientApiRegSafeLocal(RT remoteApi) {
		super();
		this.remoteApi = remoteApi;
	}
	
	
}
