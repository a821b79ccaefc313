package io.aether.cloud.client;

import io.aether.api.common.ServerDescriptor;

import java.net.URI;

/**
 * Resolves the websocket route for a registered Work Server.
 * Returns null when the client should use the server's advertised direct route.
 */
public interface WorkConnectionRouter {

	WorkConnectionRouter DIRECT = server -> null;

	URI resolve(ServerDescriptor server);
}
