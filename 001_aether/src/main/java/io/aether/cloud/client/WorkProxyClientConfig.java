package io.aether.cloud.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads explicit SID-keyed work proxy routes from a client properties file. Proxy-only is the
 * default; {@link #load(Path, boolean)} can opt into mixed mode (routes plus direct fallback).
 */
public final class WorkProxyClientConfig {
	private WorkProxyClientConfig() {
	}

	/**
	 * Proxy-only: a missing route for a registered server fails at resolution time.
	 */
	public static WorkConnectionRouter load(Path path) throws IOException {
		return load(path, true);
	}

	public static WorkConnectionRouter load(Path path, boolean proxyOnly) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(path)) {
			properties.load(in);
		}

		Map<Short, URI> routes = new HashMap<>();
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith("work.") || !key.endsWith(".proxy")) continue;
			String middle = key.substring("work.".length(), key.length() - ".proxy".length());
			short sid = parseSid(middle);
			String value = properties.getProperty(key);
			if (value == null || value.isBlank()) throw new IllegalArgumentException("Empty proxy URI for SID " + sid);
			routes.put(sid, URI.create(value.trim()));
		}

		if (routes.isEmpty()) {
			throw new IllegalArgumentException("No work proxy routes configured: expected work.<sid>.proxy=<uri>");
		}
		return proxyOnly ? WorkConnectionRoutes.proxyOnly(routes)
						 : WorkConnectionRoutes.withDirectFallback(routes);
	}

	private static short parseSid(String value) {
		try {
			int parsed = Integer.parseInt(value);
			if (parsed < 0 || parsed > Short.MAX_VALUE) throw new IllegalArgumentException("Work SID out of range: " + value);
			return (short) parsed;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid work SID in property: " + value, e);
		}
	}
}
