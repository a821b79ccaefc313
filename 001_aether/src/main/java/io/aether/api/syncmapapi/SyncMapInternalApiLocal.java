/*
 * Base for local implementations; it keeps the remote object given at construction and exposes it
 * through a Lombok getter.
 */
package io.aether.api.syncmapapi;

import lombok.Getter;

public abstract class SyncMapInternalApiLocal<RT> implements SyncMapInternalApi {
	@Getter
	protected final RT remoteApi;

	protected SyncMapInternalApiLocal(RT remoteApi) {
		this.remoteApi = remoteApi;
	}
}
