/*
 * Remote-side view of ClientApiSafe that adds one call, which opens an interaction for a given uid
 * and returns a ServerApiByUidClientRemote.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.interfaces.AFunction;

import java.util.UUID;

public interface ClientApiSafeRemote extends ClientApiSafe, RemoteApi {
	ServerApiByUidClientRemote openClientInteraction(final UUID uid, AFunction<ServerApiByUidClientRemote, ?> clientRequest, BytesConverter returnTypeConverter, final Object... postOpenUserNetworkRequest);
}
