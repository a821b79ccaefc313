/*
 * Remote side of the root API that can open an enter session, returning a remote authorized API
 * built from the given factory, byte converter and keys.
 */
package io.aether.api.peerapi;

import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.interfaces.AFunction;

public  interface  PeerRootApiRemote extends PeerRootApi,RemoteApi {

	PeerAuthorizedApiRemote openEnter(AFunction<PeerAuthorizedApiRemote, PeerAuthorizedApi> factory, BytesConverter
		   converter, Object... keys);
}
