package io.aether.net.virtual;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstraction over socket-level I/O for different transport protocols.
 */
interface SocketTransport {
    /**
     * Get an input stream for reading incoming messages.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Send data through this transport.
     */
    void send(byte[] data) throws IOException;

    /**
     * Check if this transport is active and ready for I/O.
     */
    boolean isActive();

    /** Close this transport and release resources. */
    void close();
}
