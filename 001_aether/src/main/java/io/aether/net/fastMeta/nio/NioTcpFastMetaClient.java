package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaClient;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.Destroyer;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Internal, non-blocking, NIO-based implementation of {@link FastMetaClient}.
 * <p>
 * This client connects to a server managed by {@link NioTcpFastMetaServer}.
 * All network I/O is managed asynchronously by the shared {@link NioReactor} thread.
 * <p>
 * When a connection is lost or the initial connection fails, this class:
 * <ol>
 *     <li>Nullifies its internal {@code connection} reference.</li>
 *     <li>Notifies the {@link FastMetaNet.WritableConsumer} by calling {@code apply(false)}.</li>
 *     <li>Schedules a {@link #tryConnect()} task to run after a delay using the {@link #reconnectScheduler}.</li>
 * </ol>
 * <p>
 * This ensures the owner of this client is immediately aware that
 * the data channel is down (via the {@code false} callback) and can choose to
 * block, buffer, or drop data as appropriate.
 * <p>
 * Once the reconnection succeeds, {@code finishConnection()} is called, a new
 * {@link NioTcpConnection} is created, and {@code apply(true)} is called,
 * signaling that the channel is ready again.
 *
 * @param <LT> The type of the local API (the implementation, e.g., ClientImpl).
 * @param <RT> The type of the remote API (the proxy).
 */
class NioTcpFastMetaClient<LT, RT extends RemoteApi> implements FastMetaClient<LT, RT>, NioEventHandler {

    // Constants for reconnection backoff logic
    private static final long INITIAL_RECONNECT_DELAY_MS = 300;
    private static final long RECONNECT_DELAY_INCREMENT_MS = 200;
    private static final long MAX_RECONNECT_DELAY_MS = 5000;
    private long currentReconnectDelayMs = INITIAL_RECONNECT_DELAY_MS;

    private final NioReactor reactor;
    private final URI uri;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final FastMetaApi<?, RT> remoteApiMeta;
    private final AFunction<RT, LT> localApiProvider;
    private final FastMetaNet.WritableConsumer writableConsumer;
    private final LNode logContext;
    private final Destroyer destroyer;

    // The active, established connection. Null if disconnected.
    private final AtomicReference<NioTcpConnection<LT, RT>> connection = new AtomicReference<>();

    // Scheduler for non-blocking reconnect attempts
    private final ScheduledExecutorService reconnectScheduler;

    private volatile boolean active = true;
    private volatile SelectionKey connectKey;

    /**
     * Constructs the client.
     * <p>
     * This constructor creates the reconnection scheduler and starts the first
     * connection attempt immediately.
     */
    NioTcpFastMetaClient(NioReactor reactor, URI uri, FastMetaApi<LT, ?> lt, FastMetaApi<?, RT> rt,
                         AFunction<RT, LT> localApiProvider, FastMetaNet.WritableConsumer writableConsumer) {
        this.reactor = reactor;
        this.uri = uri;
        this.localApiMeta = lt;
        this.remoteApiMeta = rt;
        this.localApiProvider = localApiProvider;
        this.writableConsumer = writableConsumer;
        this.logContext = Log.of("clientUri", uri, "socket", "client nio");
        this.destroyer = new Destroyer("NioTcpFastMetaClient-" + uri.getPort());

        // Create a single-threaded scheduler for reconnection tasks
        this.reconnectScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            String threadName = "fastmeta-client-reconnect-" + uri.getPort();
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });

        this.destroyer.add(() -> reconnectScheduler.shutdownNow());

        // Start the first connection attempt
        tryConnect();
    }

    /**
     * Attempts to initiate a non-blocking connection to the server.
     * <p>
     * This method is scheduled on the {@link NioReactor} thread to ensure it
     * runs single-threaded and can safely register a new channel.
     * <p>
     * This method schedules further attempts if the connection fails.
     */
    private void tryConnect() {
        if (!active) return; // Don't try to reconnect if destroyed

        reactor.addTask(() -> {
            if (!active || connection.get() != null) {
                return; // Already connected or destroyed
            }

            SocketChannel channel = null;
            try (var l = logContext.context()) {
                Log.info("Attempting to connect...");
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                boolean connecting = channel.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));

                if (connecting) {
                    // Connected immediately
                    Log.info("Connected immediately");
                    finishConnection(channel);
                } else {
                    // Connection pending, register for OP_CONNECT
                    Log.trace("Connection pending...");
                    reactor.register(channel, SelectionKey.OP_CONNECT, this);
                }
            } catch (Exception e) {
                Log.warn("Immediate connection failure (server likely down)", e);
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                    }
                }
                scheduleReconnect(); // Schedule next attempt
            }
        });
    }

    /**
     * Schedules the next reconnection attempt after a delay.
     * <p>
     * This is called when a connection attempt fails (either immediately or
     * via {@link #handleEvent(SelectionKey)} with {@code OP_CONNECT}) or when
     * an established connection is closed (via {@link #onConnectionClosed(NioTcpConnection)}).
     * <p>
     * It calls {@code writableConsumer.apply(false)} to notify the owner
     * that the channel is down.
     * <p>
     * Implements a simple linear backoff for retry delay.
     */
    private void scheduleReconnect() {
        if (!active) return;

        // Notify the owner that the channel is not writable
        writableConsumer.apply(false);

        long delayToUse = currentReconnectDelayMs;
        // Simple linear backoff, capped at MAX_RECONNECT_DELAY_MS
        currentReconnectDelayMs = Math.min(currentReconnectDelayMs + RECONNECT_DELAY_INCREMENT_MS, MAX_RECONNECT_DELAY_MS);

        Log.info("Scheduling reconnect...", logContext,
                "delayMs", delayToUse,
                "nextDelayMs", currentReconnectDelayMs);

        // Use schedule() (not scheduleAtFixedRate) so we only retry after
        // the previous attempt has fully failed or closed.
        reconnectScheduler.schedule(this::tryConnect, delayToUse, TimeUnit.MILLISECONDS);
    }

    @Override
    public void handleEvent(SelectionKey key) {
        try (var l = logContext.context()) {

            this.connectKey = key; // Store key to allow cancellation

            if (!active) {
                // Client was destroyed while connecting
                Log.info("Client destroyed during connect, aborting.");
                closeConnection(new ClosedChannelException());
                return;
            }

            if (!key.isValid()) {
                return;
            }
            if (key.isConnectable()) {
                SocketChannel channel = (SocketChannel) key.channel();
                try {
                    if (channel.finishConnect()) {
                        key.interestOps(0); // Deregister OP_CONNECT
                        connectKey = null; // Clear key, it's no longer for connecting
                        finishConnection(channel);
                    }
                } catch (Exception e) {
                    Log.warn("Failed to finish connection", e, logContext);
                    closeConnection(e); // Closes channel and schedules reconnect
                }
            }
        }
    }

    /**
     * Completes the connection process after a successful TCP handshake.
     * <p>
     * This method:
     * 1. Resets the reconnect delay.
     * 2. Creates the internal {@link NioTcpConnection} wrapper.
     * 3. Stores it in the {@link #connection} atomic reference.
     * 4. Calls {@code writableConsumer.apply(true)}, signaling
     *    that the channel is now ready for data.
     * 5. Registers the channel with the reactor for {@code OP_READ}.
     */
    private void finishConnection(SocketChannel channel) {
        try (var l = logContext.context()) {
            Log.info("Connection established", "local", channel.getLocalAddress());
            // Reset backoff delay on successful connect
            currentReconnectDelayMs = INITIAL_RECONNECT_DELAY_MS;

            NioTcpConnection<LT, RT> conn = new NioTcpConnection<>(
                    reactor,
                    channel,
                    localApiMeta,
                    remoteApiMeta,
                    this::onConnectionClosed
            );

            // Create local API (server may want to call back)
            LT localApi = localApiProvider.apply(conn.getRemoteApi());
            conn.setLocalApi(localApi);

            // Atomically set the new connection. There should be no connection
            // running, so old value must be null.
            NioTcpConnection<LT, RT> oldConn = connection.getAndSet(conn);
            if (oldConn != null) {
                Log.warn("Replacing an existing connection unexpectedly.");
                destroyer.remove(oldConn);
                oldConn.destroy(true);
            }

            destroyer.add(conn);

            // IMPORTANT: Notify the owner that the channel is writable again
            writableConsumer.apply(true);

            // Register the connection handler with the reactor for OP_READ, and OP_WRITE for one
            // event that sends what was queued before the key existed.
            reactor.register(channel, SelectionKey.OP_READ | SelectionKey.OP_WRITE, conn);

        } catch (Exception e) {
            Log.error("Failed to finalize connection setup", e);
            try {
                channel.close();
            } catch (IOException ignored) {
            }

            // If setup fails, schedule another reconnect attempt.
            scheduleReconnect();
        }
    }

    /**
     * Callback invoked by a {@link NioTcpConnection} when it closes itself.
     *
     * @param closedConn The connection instance that is reporting closure.
     */
    private void onConnectionClosed(NioTcpConnection<LT, RT> closedConn) {
        // Atomically set to null only if it's the same connection that is closing
        if (connection.compareAndSet(closedConn, null)) {
            Log.warn("Client connection lost", logContext);
            // Schedule a reconnect attempt after the delay
            scheduleReconnect();
        }
    }

    /**
     * Closes a pending connection attempt.
     * <p>
     * This is called on {@code OP_CONNECT} failure (e.g., ConnectException)
     * or when the client was destroyed while connecting.
     * It cancels the {@code SelectionKey} and schedules a reconnect.
     * Closure of active connections is handled by {@link #onConnectionClosed(NioTcpConnection)}.
     */
    @Override
    public void closeConnection(Exception e) {
        SelectionKey key = connectKey;
        connectKey = null;
        if (key != null) {
            key.cancel();
            try {
                key.channel().close();
            } catch (IOException ex) {
                Log.warn("Error closing channel during connect failure", ex, logContext);
            }
        }
        // Reconnect on any failure
        scheduleReconnect();
    }

    //
    // FastMetaClient Interface Delegation
    //

    // --- flush(), write() ---
    // These delegate to the *current* connection. If there is no connection,
    // they do nothing (flush cancels the future, write returns canceled future).
    //
    // If the caller doesn't check `isWritable()` and just calls `write()` anyway,
    // the packet is silently dropped.

    @Override
    public void flush(AFuture sendFuture) {
        NioTcpConnection<LT, RT> conn = connection.get();
        if (conn != null) {
            conn.getMetaContext().flush(sendFuture);
        } else {
            // Not connected, cancel the link
            sendFuture.tryCancel();
        }
    }

    @Override
    public void read() {
        // No-op. Reading is driven by OP_READ event.
    }

    @Override
    public void stopRead() {
        // No-op. Reading is driven by OP_READ event.
    }

    @Override
    public AFuture write(byte[] data) {
        NioTcpConnection<LT, RT> conn = connection.get();
        return (conn != null) ? conn.write(data) : AFuture.canceled();
    }

    @Override
    public LT getLocalApi() {
        NioTcpConnection<LT, RT> conn = connection.get();
        return (conn != null) ? conn.getLocalApi() : null;
    }

    @Override
    public RT getRemoteApi() {
        NioTcpConnection<LT, RT> conn = connection.get();
        return (conn != null) ? conn.getRemoteApi() : null;
    }

    @Override
    public boolean isWritable() {
        // "isWritable" means "connection is established AND writable".
        NioTcpConnection<LT, RT> conn = connection.get();
        return (conn != null) && conn.isWritable();
    }

    @Override
    public FastFutureContext getMetaContext() {
        NioTcpConnection<LT, RT> conn = connection.get();
        return (conn != null) ? conn.getMetaContext() : FastFutureContext.STUB;
    }

    @Override
    public AFuture destroy(boolean force) {
        Log.info("Destroying client", logContext);
        // Stop scheduling new reconnect attempts
        active = false;

        // Cancel any *pending* connection attempt
        SelectionKey key = connectKey;
        connectKey = null;
        if (key != null) {
            reactor.addTask(() -> {
                key.cancel();
                try {
                    key.channel().close();
                } catch (IOException ignored) {
                }
            });
        }

        // The Destroyer will handle destroying the *active* connection.
        // The connection's close callback will be called, but scheduleReconnect()
        // will no-op because `active` is false.
        return destroyer.destroy(force);
    }
}
