/*
 * Proxy type returned by ClientApiRegSafe.META.makeRemote, joining that API with RemoteApi.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.RemoteApi;

public interface ClientApiRegSafeRemote extends ClientApiRegSafe, RemoteApi {}
