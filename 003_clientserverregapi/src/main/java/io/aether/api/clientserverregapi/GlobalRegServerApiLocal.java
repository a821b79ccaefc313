/*
 * Abstract base for local GlobalRegServerApi handlers that stores the remote handle passed in.
 */
package io.aether.api.clientserverregapi;

public abstract class GlobalRegServerApiLocal<RT> implements GlobalRegServerApi {
	protected final RT remoteApi;
	public RT getRemoteApi() {
		return remoteApi;
	}
	protected GlobalRegServerApiLocal(RT remoteApi) {
		super();
		this.remoteApi = remoteApi;
	}
}
