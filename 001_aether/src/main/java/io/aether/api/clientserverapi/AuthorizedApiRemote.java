package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.interfaces.AFunction;

import java.util.UUID;

/**
 * Joins AuthorizedApi with RemoteApi. Its one added method, openClient, returns the remote api of
 * a connection to another uid, built by the supplied construction function.
 */
public interface AuthorizedApiRemote extends AuthorizedApi, RemoteApi {


    /**
     * Create a client connection to client uid and open it by wrapping creation
     * function.
     * @param targetUid        uid that will be contacted
     * @param constructRemote  function constructing remote that should convert requests to bytes and that can be
     *                         called locally as api interface
     * @param bytesConverterFunction conversion function
     * @param args             argument the construct remote has
     * @return remote api of the opened client connection
     */

    ServerApiByUidRemote openClient(final UUID targetUid,
                                    final AFunction<ServerApiByUidRemote, ?> constructRemote,
                                    final BytesConverter bytesConverterFunction,
                                    final Object... args);
}
