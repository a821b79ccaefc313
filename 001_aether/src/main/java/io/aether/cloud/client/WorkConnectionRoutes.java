package io.aether.cloud.client;

import io.aether.api.common.ServerDescriptor;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Supplies client-local work proxy websocket routes keyed by the server id (SID).
 * {@link #proxyOnly(Map)} makes a missing route fail resolution; {@link #withDirectFallback(Map)}
 * resolves servers without a configured route to their direct route.
 */
public final class WorkConnectionRoutes implements WorkConnectionRouter {
	private final Map<Short, URI> routes;
	private final boolean proxyOnly;

	private WorkConnectionRoutes(Map<Short, URI> routes, boolean proxyOnly) {
		this.routes = Map.copyOf(routes);
		this.proxyOnly = proxyOnly;
	}

	/**
	 * Strict mode: a server with no configured route fails resolution.
	 */
	public static WorkConnectionRoutes proxyOnly(Map<Short, URI> routes) {
		Objects.requireNonNull(routes, "routes");
		return new WorkConnectionRoutes(routes, true);
	}

	/**
	 * Mixed mode: servers without a configured proxy route resolve to their direct route (null).
	 */
	public static WorkConnectionRoutes withDirectFallback(Map<Short, URI> routes) {
		Objects.requireNonNull(routes, "routes");
		return new WorkConnectionRoutes(routes, false);
	}

	@Override
	public URI resolve(ServerDescriptor server) {
		Objects.requireNonNull(server, "server");
		short sid = server.getId();
		URI route = routes.get(sid);
		if (route != null) return route;
		if (proxyOnly) throw new AetherCloudClient.ClientApiException("No work proxy route configured for SID " + sid);
		return null;
	}

	public Map<Short, URI> routes() {
		return routes;
	}

	public boolean isProxyOnly() {
		return proxyOnly;
	}
}
