package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.interfaces.AFunction;

/**
 * Caller-side view of the unsafe API. Each open method returns a remote for a nested API, built
 * through apiWrapFactory and encoded with the given converter.
 */
public interface ClientApiUnsafeRemote extends ClientApiUnsafe, RemoteApi {

    /**
     * Opens a new stream for calling the safe API, using the given stream id.
     */
    ClientApiSafeRemote openSendSafeApiDataMulti(short id, AFunction<ClientApiSafeRemote, ?> apiWrapFactory, BytesConverter converter, Object... args);

    /**
     * Opens a new stream for calling the safe API.
     */
    ClientApiSafeRemote openSendSafeApiData(AFunction<ClientApiSafeRemote, ?> apiWrapFactory, BytesConverter converter, Object... args);

    /**
     * Opens a stream for the registration phase of this connection.
     */
    ClientApiRegSafeRemote openEnterRegistration(AFunction<ClientApiRegSafeRemote, ?> apiWrapFactory, BytesConverter converter, Object... args);


}
