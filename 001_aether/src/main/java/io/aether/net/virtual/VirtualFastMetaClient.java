/*
 * Keeps one connection to a URI alive, using TCP, UDP or WebRTC as chosen by the URI scheme. A
 * background virtual thread connects, publishes the transport, marks the context connected and
 * fires a writable notification. It then starts a reader thread and waits for it to end. If the
 * reader ends while the context is not closed, the loop tears the transport down and retries after
 * a growing delay. flush sends queued outgoing data over the current transport, and close stops
 * the loop. The loop, the reader, flush and close share the transport reference and the connected,
 * closed and writable state.
 */
package io.aether.net.virtual;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.AutoFlushContext;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.BufferPool;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.EOFException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Client context (TCP, UDP or WebRTC) that handles the connection lifecycle automatically and handles reconnections.
 */
class VirtualFastMetaClient<LT> extends AutoFlushContext {

    /**
     * Last writable value reported. notifyWritable changes it by compare-and-set, so fireWritable
     * runs only on a real change: two notifyWritable(false) calls in a row fire once.
     */
    private final AtomicBoolean writableState = new AtomicBoolean();
    private final FastMetaApi<LT, ?> localApiMeta;
    private final URI uri;
    private final AtomicBoolean flushInProgress = new AtomicBoolean();

    /**
     * Current transport, or null while disconnected. cleanupSockets clears it by compare-and-set,
     * so cleaning up an old transport cannot clear a newer one.
     */
    private final AtomicReference<SocketTransport> transport = new AtomicReference<>();
    private volatile boolean closed = false;
    private volatile boolean connected = false;

    VirtualFastMetaClient(FastMetaApi<LT, ?> localApiMeta, URI uri, AFunction<MetaContext, LT> userContext) {
        this.localApiMeta = localApiMeta;
        this.uri = uri;
        // The user callback receives this context before the connection thread starts. A null
        // result leaves localApi as the superclass set it.
        LT configuredApi = userContext.apply(this);
        if (configuredApi != null) {
            this.localApi = configuredApi;
        }

        // Start background reconnection loop
        Thread.ofVirtual().name("virtual-client-reconnect-" + uri.getPort()).start(Log.wrap(() -> {
            // Retry delay in ms. It grows by 200 per failure up to a cap of 3000 (100, 300, 500 …
            // 2900, 3000) and is reset to 100 after a successful connect.
            long delay = 100;
            String scheme = uri.getScheme();
            while (!closed) {
                try {
                    if ("tcp".equals(scheme)) {
                        Log.info("ClientContext: Attempting TCP connection to " + uri, new LNode[0]);
                        Socket socket = new Socket();
                        // Fails with an exception after 5000 ms, which sends control to the retry
                        // path.
                        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
                        transport.set(new TcpTransport(socket));
                    } else if ("udp".equals(scheme)) {
                        DatagramSocket socket = new DatagramSocket();
                        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
                        UdpTransport udpTransport = new UdpTransport(socket, new InetSocketAddress(uri.getHost(), uri.getPort()));
                        // Reading starts before the transport is published.
                        udpTransport.startReading();
                        transport.set(udpTransport);
                    } else if ("webrtc".equals(scheme)) {
                        WebRtcClient webrtcClient = new WebRtcClient(uri);
                        transport.set(webrtcClient.connect());
                    } else {
                        // This is caught below like any other failure, so an unknown scheme is
                        // retried forever with backoff.
                        throw new UnsupportedOperationException("Unsupported protocol: " + scheme);
                    }

                    // close() may have run during the connect, before this transport was
                    // published, so its cleanup missed it. Close it here instead.
                    if (closed) {
                        cleanupSockets();
                        break;
                    }

                    connected = true;
                    delay = 100; // Reset backoff
                    notifyWritable(true);
                    // close() may also run between the check above and here; its reset is repeated.
                    if (closed) {
                        connected = false;
                        notifyWritable(false);
                        cleanupSockets();
                        break;
                    }
                    Log.info("ClientContext: Connection established for $uri", "uri", uri);

                    // Run reader loop explicitly. 
                    // If this fails or exits, we will drop out of this loop iter and re-connect.
                    Thread readerThread = Thread.ofVirtual().name("virtual-client-reader-" + uri.getPort()).start(Log.wrap(() -> {
                        try {
                            runReadLoopInternal();
                        } catch (Exception e) {
                            if (closed) {
                                Log.debug("ClientContext reader stopped after intentional close for $uri", "uri", uri);
                            } else {
                                Log.warn("ClientContext reader broken for $uri, triggering reconnect: ", e, "uri", uri);
                            }
                        }
                    }));

                    // Wait for reader to exit before we move to the next iteration of the connection loop
                    try {
                        // The connection thread stays blocked here for the whole life of a
                        // connection.
                        readerThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }

                    // A reader that returns without error while the context is still open is
                    // treated as a failure, so the catch below reconnects.
                    if (!closed) throw new EOFException("Connection reader terminated");

                } catch (Exception e) {
                    connected = false;
                    notifyWritable(false);
                    cleanupSockets();

                    if (!closed) {
                        Log.warn("ClientContext: Connection lost or failed for $uri. Retrying in $delay ms...", "uri", uri, "delay", delay);
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        // The delay is raised after sleeping, so the first retry waits 100 ms.
                        delay = Math.min(delay + 200, 3000);
                    }
                }
            }
        }));
    }

    /**
     * Reads until the context closes, the connection is marked down, the transport is replaced or
     * becomes inactive. These are checked through the lambda passed to readLoop. UDP uses a
     * datagram reader. Returns at once if no transport is set.
     */
    private void runReadLoopInternal() throws Exception {
        SocketTransport current = transport.get();
        if (current == null) return;

        InputStream in = current.getInputStream();
        BufferPool pool = new BufferPool(4096);

        if (current instanceof UdpTransport) {
            new ConnectionReaderUdp<>(localApiMeta, this, in, pool).readLoop(() ->
                !closed && connected && transport.get() == current && current.isActive()
            );
        } else {
            new ConnectionReader<>(localApiMeta, this, in, pool).readLoop(() ->
                !closed && connected && transport.get() == current && current.isActive()
            );
        }
    }

    private void cleanupSockets() {
        SocketTransport current = this.transport.get();
        cleanupSockets(current);
    }

    @Override
    public boolean isActive() {
        if (closed || !connected) return false;
        var current = transport.get();
        return current != null && current.isActive();
    }

    void notifyWritable(boolean writable) {
        // Expects the opposite of the requested value, so a repeat request returns without firing.
        if (!writableState.compareAndSet(!writable, writable)) {
            return;
        }
        fireWritable(writable);
    }

    @Override
    public AFuture close() {
        // Set first so the connection loop and reader see it and stop instead of reconnecting.
        closed = true;
        connected = false;
        cleanupSockets();
        notifyWritable(false);
        return AFuture.completed();
    }

    @Override
    public void flush() {
        // Captured before the checks and used only in log messages.
        int queuedBefore = size();
        if (closed || !connected) return;

        SocketTransport current = this.transport.get();
        if (current == null || !current.isActive()) return;

        // A concurrent caller returns at once without waiting for the running flush or sending
        // anything itself.
        if (!flushInProgress.compareAndSet(false, true)) {
            return; // Another flush is in progress
        }

        try {
            super.flush();
            // If the superclass flush left queued bytes but the payload is empty, a warning is
            // logged and nothing is sent.
            byte[] data = remoteDataToArray();
            if (data.length == 0) {
                if (queuedBefore != 0) {
                    Log.warn("ClientContext flush produced empty payload", "uri", uri, "queuedBytesBefore", queuedBefore, "queuedBytesAfter", size(), "transportId", System.identityHashCode(current));
                }
                return;
            }
            current.send(data);
        } catch (Exception error) {
            // Clears this transport only if it is still the current one. Once it is cleared, the
            // reader's condition fails and the connection loop reconnects.
            handleTransportFailure(current);
            Log.warn("ClientContext send error", error, "uri", uri, "queuedBytesBefore", queuedBefore, "queuedBytesAfter", size(), "transportId", System.identityHashCode(current));
        } finally {
            flushInProgress.set(false);
        }
    }

    /**
     * Closes expected in every case. Returns true only when expected was still the current
     * transport and was removed, which also marks the context disconnected.
     */
    private boolean cleanupSockets(SocketTransport expected) {
        if (expected == null) return false;
        boolean removed = transport.compareAndSet(expected, null);
        if (removed) {
            connected = false;
        }
        expected.close();
        return removed;
    }

    private void handleTransportFailure(SocketTransport expected) {
        // The not-writable notification fires only when this call removed the transport, not when
        // a newer one has already replaced it.
        if (cleanupSockets(expected)) {
            notifyWritable(false);
        }
    }
}
