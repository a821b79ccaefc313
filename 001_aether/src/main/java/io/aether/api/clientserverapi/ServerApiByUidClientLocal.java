package io.aether.api.clientserverapi;

/**
 * Base class for implementations of the ServerApiByUidClient that hold the remote API of the session.
 *
 * RT - remote ServerApiByUidClient interface
 */
public abstract class ServerApiByUidClientLocal<RT> implements ServerApiByUidClient {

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
    protected ServerApiByUidClientLocal(RT remoteApi) {
        // The field is final, so every call on this instance goes to the remote API given here; it
        // is never replaced.
        this.remoteApi = remoteApi;
    }
}
