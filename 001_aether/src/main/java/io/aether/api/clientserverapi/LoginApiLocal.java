package io.aether.api.clientserverapi;

/**
 * Base class for implementations of the LoginApi that hold the remote API of the session.
 *
 * RT - remote LoginApi interface
 */
public abstract class LoginApiLocal<RT> implements LoginApi {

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
    protected LoginApiLocal(RT remoteApi) {
        // The field is final, so every call on this instance goes to the remote API given here.
        this.remoteApi = remoteApi;
    }
}
