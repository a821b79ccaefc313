/*
 * Each method takes a UUID, a factory that builds the ClientApiSafe local side from an
 * AuthorizedApiRemote, a BytesConverter and keys, and returns an AuthorizedApiRemote.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.interfaces.AFunction;

import java.util.UUID;

public interface LoginApiRemote extends LoginApi, RemoteApi {
    AuthorizedApiRemote openLoginByUID(UUID uid, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, BytesConverter converter, Object... keys);

    AuthorizedApiRemote openLoginByAlias(UUID alias, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, BytesConverter converter, Object... keys);

    /**
     * The Multi forms add a short backId, the same field that LoginApiLoginByUIDMultiArguments
     * carries.
     */
    AuthorizedApiRemote openLoginByUIDMulti(UUID uid, short backId, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, BytesConverter converter, Object... keys);

    AuthorizedApiRemote openLoginByAliasMulti(UUID alias, short backId, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, BytesConverter converter, Object... keys);
}
