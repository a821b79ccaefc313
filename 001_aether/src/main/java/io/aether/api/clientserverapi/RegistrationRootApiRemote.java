/*
 * RegistrationRootApi combined with RemoteApi, adding openEnter, which opens a
 * ServerRegistrationApi channel carried inside enter calls.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.CryptoLib;
import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.interfaces.AFunction;

public interface RegistrationRootApiRemote extends RegistrationRootApi, RemoteApi {

    ServerRegistrationApiRemote openEnter(CryptoLib cryptoLib, AFunction<ServerRegistrationApiRemote, ?> factory, BytesConverter converter, Object... keys);

}
