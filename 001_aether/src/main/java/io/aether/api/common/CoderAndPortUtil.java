/*
 * Converts between a URI and a CoderAndPort, taking the codec from the upper-cased URI scheme and
 * keeping the port as an unsigned 16-bit value.
 */
package io.aether.api.common;

import java.net.URI;

public interface CoderAndPortUtil {
    static CoderAndPort of(URI uri) {
        // URI.getPort gives -1 when the URI names no port, and validatePort rejects that value.
        int port = uri.getPort();
        validatePort(uri, port);
        return new CoderAndPort(
            AetherCodec.valueOf(uri.getScheme().toUpperCase()),
            (short) port
        );
    }

    static int port(CoderAndPort coderAndPort) {
        return Short.toUnsignedInt(coderAndPort.getPort());
    }

    private static void validatePort(URI uri, int port) {
        if (!(port >= 0 && port <= 65535)) {
            throw new IllegalArgumentException("URI must contain a valid port: " + uri);
        }
    }
}
