/*
 * Abstract base for local GlobalRegClientApi handlers, holding the remote handle given at
 * construction.
 */
package io.aether.api.clientserverregapi;

public abstract class GlobalRegClientApiLocal<RT> implements GlobalRegClientApi {
	protected final RT remoteApi;
	public RT getRemoteApi() {
		return remoteApi;
	}
	protected GlobalRegClientApiLocal(RT remoteApi) {
		super();
		this.remoteApi = remoteApi;
	}
}
