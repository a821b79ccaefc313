/*
 * Runs one FastMeta server whose URI scheme picks UDP, TCP, WS or WSS, binding in the constructor
 * and then serving on virtual threads. A single listener thread accepts sockets or receives
 * datagrams and hands each connection or datagram to its own virtual thread. That thread builds a
 * PooledAutoFlushContext, lets the configurator supply the local API, and feeds incoming bytes to
 * localApiMeta, while flushed output goes back through a SocketTransport. Stream contexts are
 * tracked in activeHandlers so stop() can retire them. The running flag and the serverSocket
 * reference coordinate shutdown with the accept loops and with listener recovery.
 */
package io.aether.net.virtual;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.PooledAutoFlushContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.BufferPool;
import io.aether.utils.Destroyer;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Virtual-thread-based FastMeta server for TCP, UDP, WS, and WSS protocols.
 * Uses a single accept/receive loop with Thread.ofVirtual() per connection/request.
 */
public class VirtualFastMetaServer<LT> implements FastMetaServer<LT> {

    /**
     * Maps each live TCP or WebSocket context to its transport; UDP contexts are never added.
     * Entries are added in createContext and removed by retireContext, and stop() and handlers()
     * read it.
     */
    private final ConcurrentMap<MetaContext, SocketTransport> activeHandlers = new ConcurrentHashMap<>();
    /**
     * Passed to every context this server creates.
     */
    final Destroyer destroyer = new Destroyer("VirtualFastMetaServer");

    private final URI uri;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final AFuture readyFuture = AFuture.make();
    /**
     * Shared by all contexts for their output buffers, each 16 KiB.
     */
    private final BufferPool bufferPool = new BufferPool(16 * 1024);
    private final AFunction<MetaContext, LT> contextConfigurator;
    private final AtomicBoolean flushInProgress = new AtomicBoolean();

    /**
     * Volatile so that the accept, receive and read loops on other threads see stop() clear it.
     */
    private volatile boolean running = false;
    /**
     * Holds the bound DatagramSocket or the current ServerSocket. stop() swaps in null, and
     * listener recovery replaces it only by compare-and-set against the listener it saw fail.
     */
    private final AtomicReference<Closeable> serverSocket = new AtomicReference<>();

    public VirtualFastMetaServer(URI uri, FastMetaApi<LT, ?> localApiMeta,
                                 AFunction<MetaContext, LT> contextConfigurator) {
        this.uri = uri;
        this.localApiMeta = localApiMeta;
        this.contextConfigurator = contextConfigurator;

        // Binding happens synchronously inside the start method, so a bind failure surfaces from
        // this constructor as a RuntimeException. A null scheme is matched by case null and gets
        // the same UnsupportedOperationException as an unknown one.
        String scheme = uri.getScheme();
        switch (scheme) {
            case "udp" -> startUdpServer();
            case "tcp" -> startTcpServer();
            case "ws" -> startWsServer();
            case "wss" -> startWssServer();
            case null, default -> throw new UnsupportedOperationException("Unsupported protocol: " + scheme);
        }
    }

    // ── UDP Server ──────────────────────────────────────────────────────────────

    private void startUdpServer() {
        try {
            // Binds the wildcard address on the URI's port; the host part of the URI is not used.
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(uri.getPort()));
            serverSocket.set(socket);
            running = true;

            Log.info("Virtual UDP server started", "port", uri.getPort());
            // Completes as soon as the socket is bound, before the receive thread starts.
            readyFuture.done();

            Thread.ofVirtual().name("virtual-udp-server").start(Log.wrap(() -> {
                try {
                    // 65536 bytes covers the largest UDP payload, so a datagram is not truncated
                    // by this buffer.
                    byte[] buf = new byte[65536];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    while (running) {
                        socket.receive(packet);
                        final SocketAddress sender = packet.getSocketAddress();
                        // The packet buffer is reused by the next receive, so each datagram is
                        // copied out before it is handed to another thread.
                        final byte[] data = new byte[packet.getLength()];
                        System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());
                        // Each datagram gets its own virtual thread and a fresh context; no state
                        // is kept between datagrams from the same sender.
                        Thread.ofVirtual().name("udp-request-" + sender).start(Log.wrap(() -> {
                            String clientIp = sender instanceof InetSocketAddress ia ? ia.getHostString() : sender.toString();
                            int clientPort = sender instanceof InetSocketAddress ia ? ia.getPort() : 0;
                            LNode clientCtx = Log.of("ClientIP", clientIp, "ClientPort", clientPort);
                            try (var al = clientCtx.context()) {
                                UdpTransport transport = new UdpTransport(socket, sender);
                                // getProperty exposes the sender: id 1 gives the IP string, id 2
                                // the port (0 if the address is not an InetSocketAddress), and any
                                // other id gives null.
                                PooledAutoFlushContext ctx = new PooledAutoFlushContext(destroyer, bufferPool) {
                                    @Override
                                    public Object getProperty(int propertyId) {
                                        return switch (propertyId) {
                                            case 1 -> clientIp;
                                            case 2 -> clientPort;
                                            default -> null;
                                        };
                                    }
                                };
                                Object localApi = contextConfigurator.apply(ctx);
                                // The configurator may return null, in which case the context
                                // keeps whatever localApi it already had.
                                if (localApi != null) {
                                    ctx.localApi = localApi;
                                }
                                // Replies from this context go back to the datagram's sender; a
                                // send failure is logged and processing carries on.
                                ctx.onFlushData(msg -> {
                                    try {
                                        transport.send(msg);
                                    } catch (IOException e) {
                                        Log.warn("Error sending UDP packet", e);
                                    }
                                });
                                try {
                                    // The whole datagram is wrapped as one input, so makeLocal
                                    // processes exactly this payload.
                                    DataInOut dio = new DataInOut(data.length);
                                    dio.write(data, 0, data.length);
                                    localApiMeta.makeLocal(ctx, dio);
                                } catch (Exception e) {
                                    Log.warn("Error processing UDP packet", e);
                                }
                            }
                        }));
                    }
                } catch (IOException e) {
                    // stop() closes the socket, which makes receive throw; with running already
                    // false, that exit is not logged as an error.
                    if (running) {
                        Log.error("UDP server loop error", e);
                    }
                }
            }));
        } catch (IOException e) {
            Log.error("UDP server bind failed", e);
            throw new RuntimeException(e);
        }
    }

    // ── TCP Server ──────────────────────────────────────────────────────────────

    private void startTcpServer() {
        try {
            ServerSocket serverSock = openStreamListener(false);
            serverSocket.set(serverSock);
            running = true;

            Log.info("Virtual TCP server started", "port", uri.getPort());
            readyFuture.done();

            Thread.ofVirtual().name("virtual-tcp-server").start(Log.wrap(() ->
                    runStreamAcceptLoop(serverSock, false, false)
            ));
        } catch (Exception e) {
            Log.error("TCP server bind failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a context for one stream connection, wires its output to the transport and registers
     * it. The result is always returned, but it is already retired if the server was stopping.
     * Properties 1 and 2 report client IP and port, as in the UDP path.
     */
    protected MetaContext createContext(final SocketTransport transport, String clientIp, int clientPort) {
        final var ctx = new PooledAutoFlushContext(destroyer, bufferPool) {
            @Override
            public Object getProperty(int propertyId) {
                return switch (propertyId) {
                    case 1 -> clientIp;
                    case 2 -> clientPort;
                    default -> null;
                };
            }

            // Closing the context retires it and its transport at once and returns an already
            // completed future.
            @Override
            public AFuture close() {
                retireContext(this, transport);
                return AFuture.completed();
            }
        };
        var localApi = contextConfigurator.apply(ctx);
        if (localApi != null)
            ctx.localApi = localApi;
        // Output is dropped when the transport is already inactive. A SocketException retires the
        // context quietly. Any other IOException is logged as a warning only if the transport
        // still looked active, and then the context is retired.
        ctx.onFlushData(bytes -> {
            if (!transport.isActive()) {
                Log.debug("Skipping send through inactive transport");
                return;
            }
            try {
                transport.send(bytes);
            } catch (SocketException e) {
                retireContext(ctx, transport);
                Log.debug("Transport closed while sending data", "reason", e.getMessage());
            } catch (IOException e) {
                if (transport.isActive()) {
                    Log.warn("Error sending data via transport", e);
                } else {
                    Log.debug("Transport became inactive while sending data", "reason", e.getMessage());
                }
                retireContext(ctx, transport);
            }
        });
        // Registering before reading running means a concurrent stop() either finds this entry in
        // its forEach or is seen by the check below, so the context cannot stay live after stop.
        activeHandlers.put(ctx, transport);
        if (!running) {
            retireContext(ctx, transport);
            return ctx;
        }
        // Signals the context that it may start sending.
        ctx.fireWritable(true);
        return ctx;
    }

    /**
     * Serves one TCP socket until the read loop ends, then releases it: through retireContext when
     * a context was made, otherwise by closing the socket directly.
     */
    private void handleTcpConnection(Socket socket) {
        TcpTransport transport = null;
        MetaContext ctx = null;
        try {
            String clientIp = socket.getInetAddress().getHostAddress();
            int clientPort = socket.getPort();
            LNode clientCtx = Log.of("ClientIP", clientIp, "ClientPort", clientPort);
            try (var al = clientCtx.context()) {
                transport = new TcpTransport(socket);
                ctx = createContext(transport, clientIp, clientPort);
                Log.debug("TCP ctx created", "ctx", ctx);
                TcpTransport activeTransport = transport;
                MetaContext activeCtx = ctx;
                // Each connection gets its own 16 KiB buffer pool for reading, separate from the
                // shared pool used for output.
                var reader = new ConnectionReader<>(localApiMeta, activeCtx, socket.getInputStream(),
                        new BufferPool(16 * 1024));
                // The loop stops as soon as the server stops, the transport goes inactive or the
                // socket is closed.
                reader.readLoop(() -> running && activeTransport.isActive() && !socket.isClosed());
            }
        } catch (SecurityConnectionDropException e) {
            // connection dropped on security grounds; closed silently
        } catch (Exception e) {
            // Errors are logged only while the socket is still open; on a socket that is already
            // closed the connection ends quietly.
            if (!socket.isClosed()) {
                Log.warn("TCP connection closed with error", e);
            }
        } finally {
            if (ctx != null && transport != null) {
                retireContext(ctx, transport);
            } else {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    // ── WebSocket Server ────────────────────────────────────────────────────────

    private void startWsServer() {
        startWsServerInternal(false);
    }

    private void startWssServer() {
        startWsServerInternal(true);
    }

    /**
     * Same as the TCP start, except that the listener may be TLS and accepted sockets are handled
     * as WebSocket connections.
     */
    private void startWsServerInternal(boolean ssl) {
        try {
            ServerSocket serverSock = openStreamListener(ssl);
            serverSocket.set(serverSock);
            running = true;

            Log.info("Virtual WebSocket server started", "port", uri.getPort(), "ssl", ssl);
            readyFuture.done();

            Thread.ofVirtual().name("virtual-ws-server").start(Log.wrap(() ->
                    runStreamAcceptLoop(serverSock, true, ssl)
            ));
        } catch (Exception e) {
            Log.error("WebSocket server bind failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors handleTcpConnection but reads through the transport's input stream instead of the
     * raw socket. TLS, socket and other I/O errors end the connection without logging; only
     * non-I/O exceptions are logged.
     */
    private void handleWebSocketConnection(Socket socket) {
        WsServerTransport transport = null;
        MetaContext ctx = null;
        try {
            String clientIp = socket.getInetAddress().getHostAddress();
            int clientPort = socket.getPort();
            LNode clientCtx = Log.of("ClientIP", clientIp, "ClientPort", clientPort);
            try (var al = clientCtx.context()) {
                transport = new WsServerTransport(socket);
                ctx = createContext(transport, clientIp, clientPort);
                WsServerTransport activeTransport = transport;
                MetaContext activeCtx = ctx;
                var reader = new ConnectionReader<>(localApiMeta, activeCtx, activeTransport.getInputStream(),
                        new BufferPool(16 * 1024));
                reader.readLoop(() -> running && activeTransport.isActive() && !socket.isClosed());
            }
        } catch (SSLException e) {
            // TLS failure: closed silently
        } catch (SocketException e) {
            // socket reset or closed: closed silently
        } catch (IOException e) {
            // stream error: closed silently
        } catch (Exception e) {
            Log.warn("WebSocket handshake error", e);
        } finally {
            if (ctx != null && transport != null) {
                retireContext(ctx, transport);
            } else {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    private SSLContext buildSslContext() throws Exception {
        SSLContext sslCtx = SSLContext.getInstance("TLS");
        sslCtx.init(null, null, null);
        return sslCtx;
    }

    // ── Server lifecycle ────────────────────────────────────────────────────────

    @Override
    public AFuture ready() {
        return readyFuture;
    }

    @Override
    public AFuture stop() {
        // Cleared first so that loops woken by the socket close below exit instead of treating the
        // close as a failure to recover from.
        running = false;
        Closeable socket = serverSocket.getAndSet(null);
        closeQuietly(socket);
        // Retires every tracked stream context; removing entries while iterating a
        // ConcurrentHashMap is permitted. The returned future is already complete and does not
        // wait for handler threads to finish.
        activeHandlers.forEach(this::retireContext);
        return AFuture.completed();
    }

    @Override
    public AFuture destroy(boolean force) {
        // The force flag makes no difference; destroying is the same as stopping.
        return stop();
    }

    @Override
    public Iterable<MetaContext> handlers() {
        // Returns a snapshot, so later connects and disconnects do not change it.
        return List.copyOf(activeHandlers.keySet());
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    static String readHttpHeader(InputStream in) throws IOException {
        // Reads one byte at a time until the blank line that ends an HTTP header, and returns
        // everything read including that CRLFCRLF. The last four bytes are checked only after a CR
        // LF pair. For "GET / HTTP/1.1\r\n\r\n" the check runs at the first \n and fails, then
        // runs at the final \n and succeeds. At end of stream it returns whatever was read,
        // possibly nothing.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b, prev = 0;
        while ((b = in.read()) != -1) {
            buf.write(b);
            if (prev == '\r' && b == '\n' && buf.size() >= 4) {
                byte[] all = buf.toByteArray();
                int len = all.length;
                if (all[len - 4] == '\r' && all[len - 3] == '\n'
                        && all[len - 2] == '\r' && all[len - 1] == '\n') {
                    return new String(all, StandardCharsets.UTF_8);
                }
            }
            prev = b;
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * Decodes one WebSocket frame header and returns the unmasked payload. It returns null on end
     * of stream, an out-of-range length or a short payload. The frame type bits take no part in
     * the result.
     */
    static byte[] readWebSocketFrame(InputStream in) throws IOException {
        int b0 = in.read();
        if (b0 == -1) return null;

        @SuppressWarnings("unused")
        int opcode = b0 & 0x0F;

        int b1 = in.read();
        if (b1 == -1) return null;
        boolean masked = (b1 & 0x80) != 0;

        // The low seven bits give the length directly; 126 means a 16-bit big-endian length
        // follows, and 127 means a 64-bit one follows. For example, a second byte of 0xFE sets the
        // mask bit with length code 126, and following bytes 0x01 0x00 give a payload of 256.
        long payloadLen = b1 & 0x7F;
        if (payloadLen == 126) {
            payloadLen = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
        } else if (payloadLen == 127) {
            payloadLen = 0L;
            for (int i = 0; i < 8; i++) {
                payloadLen = (payloadLen << 8) | (in.read() & 0xFF);
            }
        }

        // A 64-bit length with its top bit set reads as negative here. That case, and any length
        // too large for a Java array, returns null instead of allocating.
        if (payloadLen < 0 || payloadLen > Integer.MAX_VALUE - 8) return null;
        int len = (int) payloadLen;

        if (masked) {
            byte[] maskKey = new byte[4];
            in.readNBytes(maskKey, 0, maskKey.length);
            byte[] payload = in.readNBytes(len);
            if (payload.length != len) return null;
            // Masked payloads are XORed byte by byte with mask byte i mod 4, so the fifth payload
            // byte uses the first mask byte again.
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= maskKey[i % 4];
            }
            return payload;
        } else {
            byte[] payload = in.readNBytes(len);
            if (payload.length != len) return null;
            return payload;
        }
    }

    /**
     * Called from close(), from send failures, at the end of each read loop and from stop(), so
     * one context may be retired more than once. The two-argument remove only drops the entry
     * while it still maps to this transport.
     */
    private void retireContext(MetaContext context, SocketTransport transport) {
        activeHandlers.remove(context, transport);
        // MetaContextBase contexts are retired fully; any other context is only told it is no
        // longer writable.
        if (context instanceof MetaContextBase base) {
            base.retire();
        } else {
            context.fireWritable(false);
        }
        transport.close();
    }

    private ServerSocket openStreamListener(boolean ssl) throws Exception {
        ServerSocket listener = null;
        try {
            if (ssl) {
                SSLContext sslCtx = VirtualSslManager.buildSslContext(uri);
                SSLServerSocketFactory factory = sslCtx.getServerSocketFactory();
                listener = factory.createServerSocket();
            } else {
                listener = new ServerSocket();
            }
            // SO_REUSEADDR must be set before bind; it lets a restored listener rebind the port
            // while old connections linger in TIME_WAIT.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(uri.getPort()));
            return listener;
        } catch (Exception | Error error) {
            closeQuietly(listener);
            throw error;
        }
    }

    /**
     * Keeps accepting while running. Any failure not caused by stop() is logged and the listener
     * is repaired or replaced, and the loop continues with whatever restoreStreamListener returns.
     */
    private void runStreamAcceptLoop(ServerSocket initialListener, boolean webSocket, boolean ssl) {
        ServerSocket listener = initialListener;
        while (running) {
            try {
                Socket clientSocket = listener.accept();
                startAcceptedConnection(clientSocket, webSocket);
            } catch (Throwable error) {
                if (!running) {
                    return;
                }
                reportListenerFailure(webSocket ? "WebSocket accept failed" : "TCP accept failed", error);
                listener = restoreStreamListener(listener, ssl, webSocket);
            }
        }
    }

    /**
     * Each accepted socket runs on its own virtual thread and is closed when the handler returns
     * or throws. If the thread cannot be started, the socket is closed here.
     */
    private void startAcceptedConnection(Socket clientSocket, boolean webSocket) {
        try {
            Thread.ofVirtual()
                    .name((webSocket ? "ws-" : "tcp-") + clientSocket.getRemoteSocketAddress())
                    .start(Log.wrap(() -> {
                        try {
                            if (webSocket) {
                                handleWebSocketConnection(clientSocket);
                            } else {
                                handleTcpConnection(clientSocket);
                            }
                        } catch (Throwable error) {
                            reportListenerFailure(
                                    webSocket ? "WebSocket connection error" : "TCP connection error",
                                    error
                            );
                        } finally {
                            closeQuietly(clientSocket);
                        }
                    }));
        } catch (Throwable error) {
            closeQuietly(clientSocket);
            reportListenerFailure(
                    webSocket ? "Failed to start WebSocket handler" : "Failed to start TCP handler",
                    error
            );
        }
    }

    /**
     * A listener that is still open means the accept failure was transient, so it waits 100 ms and
     * keeps using it. A closed one is reopened on the same port, retrying every 100 ms until it
     * succeeds or the server stops.
     */
    private ServerSocket restoreStreamListener(ServerSocket failedListener, boolean ssl, boolean webSocket) {
        if (!failedListener.isClosed()) {
            pauseListenerRetry();
            return failedListener;
        }

        while (running) {
            try {
                ServerSocket replacement = openStreamListener(ssl);
                // If stop() ran while the listener was being reopened, the new listener is
                // discarded.
                if (!running) {
                    closeQuietly(replacement);
                    return failedListener;
                }
                // The swap succeeds only if serverSocket still holds the failed listener. It fails
                // if stop() has set it to null or if another replacement was installed.
                if (serverSocket.compareAndSet(failedListener, replacement)) {
                    reportListenerRestored(webSocket ? "WebSocket" : "TCP", ssl);
                    return replacement;
                }
                closeQuietly(replacement);
                Closeable current = serverSocket.get();
                // Adopts a listener that was installed elsewhere if it is open; otherwise the loop
                // pauses and tries again.
                if (current instanceof ServerSocket currentSock && !currentSock.isClosed()) {
                    return currentSock;
                }
            } catch (Throwable error) {
                reportListenerFailure(webSocket ? "WebSocket listener recovery failed" : "TCP listener recovery failed", error);
            }
            pauseListenerRetry();
        }
        // Reached only once running is false, after which the accept loop exits without using this
        // listener.
        return failedListener;
    }

    private void reportListenerRestored(String transport, boolean ssl) {
        try {
            Log.info(transport + " listener restored after unexpected close", "port", uri.getPort(), "ssl", ssl);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logging failures are swallowed, so they cannot break the accept loop or a handler thread.
     */
    private static void reportListenerFailure(String message, Throwable error) {
        try {
            Log.error(message, error);
        } catch (Throwable ignored) {
        }
    }

    private static void pauseListenerRetry() {
        // 100_000_000 ns is 100 ms.
        LockSupport.parkNanos(100_000_000L);
    }

    /**
     * Null is ignored, and any failure while closing is swallowed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
