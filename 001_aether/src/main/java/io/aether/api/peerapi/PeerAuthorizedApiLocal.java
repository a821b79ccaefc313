/*
 * Abstract base for a local PeerAuthorizedApi that keeps the RT remote API passed to its
 * constructor.
 */
package io.aether.api.peerapi;

public abstract class PeerAuthorizedApiLocal<RT> implements PeerAuthorizedApi {
  protected final RT remoteApi;

  public RT getRemoteApi() {
    return this.remoteApi;
  }

  protected PeerAuthorizedApiLocal(RT remoteApi) {
    this.remoteApi = remoteApi;
  }
}
