package io.aether.api.clientserverapi;

/**
 * Base class for implementations of the ClientApiSafe that hold the remote API of the session.
 *
 * RT - remote ClientApiSafe interface
 */
public abstract class ClientApiSafeLocal<RT> implements ClientApiSafe {

    /**
     * Remote interface for this session.
     */
    protected final RT remoteApi;

    /**
     * @return remoteApi instance for this session.
     */
    public RT getRemoteApi() {
        return remoteApi;
    }


    /**
     * Instance created with the given remote interface.
     *
     * @param remoteApi remote interface.
     */
    protected ClientApiSafeLocal(RT remoteApi) {
        // The field is final, so every call on this instance goes to the remote API given here; it
        // is never replaced.
        this.remoteApi = remoteApi;
    }
}
