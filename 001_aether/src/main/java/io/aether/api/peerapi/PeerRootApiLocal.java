/*
 * Base for local root API handlers that keep the remote API given at construction and hand it back
 * through getRemoteApi.
 */
package io.aether.api.peerapi;

public abstract  class  PeerRootApiLocal<RT> implements PeerRootApi {

		public RT getRemoteApi() {
			return remoteApi;
		}

			protected final RT remoteApi;
			protected PeerRootApiLocal(RT remoteApi) {
				this.remoteApi= remoteApi;
			}
}
