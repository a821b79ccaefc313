/*
 * Listens on a TCP address without blocking and turns each accepted socket into a connection that
 * the shared reactor drives. The reactor calls handleEvent when the listening channel is ready to
 * accept, and handleAccept builds the connection, asks the handler for its local API, records the
 * connection and then registers it for reading and writing. A closing connection reports back
 * through onConnectionClosed, which drops it from the active map and informs the handler.
 * Destroying the server empties that map before the destroyer closes the listening channel and
 * every accepted connection.
 */
package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.Destroyer;
import io.aether.utils.futures.AFuture;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NIO-based implementation of FastMetaServer
 */
class NioTcpFastMetaServer<LT, RT extends RemoteApi> implements FastMetaServer<LT, RT>, NioEventHandler {

    private final NioReactor reactor;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final FastMetaApi<?, RT> remoteApiMeta;
    /**
     * Supplies the local API for each new connection and is told when a connection closes.
     */
    private final FastMetaServer.Handler<LT, RT> handler;
    private final ServerSocketChannel serverChannel;
    private final LNode logContext;
    /**
     * Owns the listening channel and every accepted connection, so one destroy call releases them
     * all.
     */
    private final Destroyer destroyer;

    // Active connections (used as a concurrent set; the value is unused)
    private final Map<NioTcpConnection<LT, RT>, Boolean> connections = new ConcurrentHashMap<>();

    NioTcpFastMetaServer(NioReactor reactor, URI uri,
                         FastMetaApi<LT, ?> localApiMeta,
                         FastMetaApi<?, RT> remoteApiMeta,
                         FastMetaServer.Handler<LT, RT> handler) {
        this.reactor = reactor;
        this.localApiMeta = localApiMeta;
        this.remoteApiMeta = remoteApiMeta;
        this.handler = handler;
        this.logContext = Log.of("serverUri", uri, "socket", "server nio");
        this.destroyer = new Destroyer("NioTcpFastMetaServer-" + uri.getPort());

        try (var l = logContext.context()) {
            Log.info("Starting TCP server...");

            serverChannel = ServerSocketChannel.open();
            // The channel goes into the destroyer before bind, so a failed bind still closes it
            // through destroy(true) in the catch block.
            destroyer.add(serverChannel);
            serverChannel.bind(new InetSocketAddress(uri.getHost(), uri.getPort()));
            serverChannel.configureBlocking(false);

            // Register for accept operations
            reactor.register(serverChannel, SelectionKey.OP_ACCEPT, this);

            Log.info("TCP server started and listening");

        } catch (IOException e) {
            Log.error("Failed to start TCP server", e);
            // Releases whatever was opened, then rethrows so that construction fails instead of
            // leaving a server that is not listening.
            destroyer.destroy(true);
            throw new RuntimeException("Failed to start TCP server", e);
        }
    }

    @Override
    public void handleEvent(SelectionKey key) {
        try (var l = logContext.context()) {
            // Only accept readiness is acted on, because the listening channel is registered for
            // OP_ACCEPT alone.
            if (key.isAcceptable()) {
                handleAccept();
            }
        }
    }

    private void handleAccept() {
        SocketChannel clientChannel = null;
        try (var l = logContext.context()) {
            clientChannel = serverChannel.accept();
            if (clientChannel == null) return; // Spurious wakeup

            // A selector only accepts non-blocking channels, so this must happen before the
            // register call below.
            clientChannel.configureBlocking(false);

            Log.info("Accepted new connection", "remote", clientChannel.getRemoteAddress());

            NioTcpConnection<LT, RT> connection = new NioTcpConnection<>(
                    reactor,
                    clientChannel,
                    localApiMeta,
                    remoteApiMeta,
                            this::onConnectionClosed
            );
            // Set the handler (this creates localApi)
            LT localApi = handler.onNewConnection(connection);
            // The local API is set before the channel is registered, so the first packet
            // dispatched by the reactor already finds it.
            connection.setLocalApi(localApi);

            // Add to active connections
            connections.put(connection, true);
            destroyer.add(connection);

            // Register for read operations, and for one write event that sends what was queued
            // before the key existed.
            reactor.register(clientChannel, SelectionKey.OP_READ | SelectionKey.OP_WRITE, connection);

        } catch (Exception e) {
            Log.warn("Failed to accept new connection", e);
            // Any failure during setup closes the raw socket; the listening channel stays
            // registered and keeps accepting.
            if (clientChannel != null) {
                try {
                    clientChannel.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void onConnectionClosed(NioTcpConnection<LT, RT> connection) {
        // remove returns non-null only for the first call while the connection is still mapped, so
        // the handler hears of each close at most once and not at all after destroy has emptied
        // the map.
        if (connections.remove(connection) != null) {
            Log.info("Connection removed from server", connection.getLogContext());
            handler.onConnectionClose(connection);
        }
    }

    /**
     * This is called on server failure.
     */
    @Override
    public void closeConnection(Exception e) {
        Log.error("Server socket failed, stopping server...", e, logContext);
        // A failing listening socket forces a full shutdown of the server and all its connections.
        destroy(true);
    }

    @Override
    public AFuture stop() {
        // A graceful stop is a non-forced destroy.
        return destroy(false);
    }

    @Override
    public AFuture destroy(boolean force) {
        Log.info("Destroying TCP server...", logContext);

        // The map is cleared before the destroyer runs, so the close callbacks
        // of the destroyed connections find nothing to remove and do not
        // notify the handler.
        connections.clear();

        // Destroy the server channel and all connections
        return destroyer.destroy(force);
    }

    @Override
    public Iterable<FastMetaNet.Connection<LT, RT>> handlers() {
        // Returns a copy, so callers can iterate while connections are added or removed
        // concurrently.
        return new HashSet<>(connections.keySet());
    }
}
