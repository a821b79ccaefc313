/*
 * TCP transport service that owns one selector reactor on a daemon thread and creates clients and
 * servers on it according to the URI scheme. Loading the class builds an instance and installs it
 * in FastMetaNet.INSTANCE, so that instance's reactor thread starts during class initialization.
 * Each tcp client or server created here is added to a shared Destroyer, along with a reactor-stop
 * action, and close() hands them all to destroyer.destroy(false). Only the tcp scheme yields a
 * connection: udp and ws throw UnsupportedOperationException, and any other scheme throws
 * IllegalArgumentException.
 */
package io.aether.net.fastMeta.nio;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaClient;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.Destroyer;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.Destroyable;

import java.io.IOException;
import java.net.URI;

/**
 * Главный сервис NIO, реализация FastMetaNet для TCP.
 *
 * ⚠️ Статическая инициализация автоматически запускает:
 * - NIO Reactor (селектор)
 * - Хук остановки реактора (для корректного закрытия соединений)
 * - Регистрирует себя как FastMetaNet.INSTANCE
 */
public class NioFastMetaNet implements FastMetaNet, AutoCloseable {

    /**
     * Passed to every tcp client and server this instance creates.
     */
    private final NioReactor reactor;
    private final Thread reactorThread;
    private final Destroyer destroyer = new Destroyer("NioFastMetaNet");

    /**
     * Статическая инициализация: регистрирует сервис и запускает основные компоненты.
     */
    static {
        // Every NioFastMetaNet constructor call starts its own reactor thread, so creating further
        // instances adds further threads.
        FastMetaNet.INSTANCE.set(new NioFastMetaNet());
        Log.info("NioFastMetaNet registered as FastMetaNet.INSTANCE");
    }

    public NioFastMetaNet() {
        try {
            this.reactor = new NioReactor();
            this.reactorThread = new Thread(reactor, "fastmeta-nio-reactor");
            // As a daemon, a running reactor does not keep the JVM alive.
            this.reactorThread.setDaemon(true);
            this.reactorThread.start();
            Log.info("NIO Reactor thread started");

            // Добавляем хук остановки
            addReactorShutdownHook();
        } catch (IOException e) {
            Log.error("Failed to initialize NIO Reactor", e);
            // When this happens inside the static block, class initialization fails with
            // ExceptionInInitializerError.
            throw new RuntimeException("Failed to initialize NIO Reactor", e);
        }
    }

    private void addReactorShutdownHook() {
        destroyer.add(new Destroyable() {
            @Override
            public String toString() {
                return "NioReactor-Shutdown";
            }

            @Override
            public AFuture destroy(boolean force) {
                Log.info("NioReactor stopping...");
                reactor.stop();
                try {
                    reactorThread.join(2000);
                } catch (InterruptedException e) {
                    Log.warn("Interrupted while waiting for reactor shutdown", e);
                    // Restores the interrupt flag that join cleared when it threw.
                    Thread.currentThread().interrupt();
                }
                return AFuture.completed();
            }
        });
    }

    @Override
    public void close() {
        Log.info("Shutting down NioFastMetaNet...");
        destroyer.destroy(false);
    }

    @Override
    public <LT, RT extends RemoteApi> FastMetaClient<LT, RT> makeClient(
            URI uri,
            FastMetaApi<LT, ?> lt,
            FastMetaApi<?, RT> rt,
            AFunction<RT, LT> localApi,
            FastMetaNet.WritableConsumer writableConsumer)
    {
        Log.info("Creating FastMeta client", "uri", uri);

        // ⚠️ SCHEME DISPATCH — определяет протокол
        return switch (uri.getScheme()) {
            case "tcp" -> {
                // Added to the destroyer so close() reaches this client as well.
                FastMetaClient<LT, RT> client = new NioTcpFastMetaClient<>(reactor, uri, lt, rt, localApi, writableConsumer);
                destroyer.add(client);
                yield client;
            }
            case "udp" -> {
                Log.error("UDP client is not yet supported", "uri", uri);
                throw new UnsupportedOperationException("UDP client not yet implemented");
            }
            case "ws" -> {
                Log.error("WebSocket (ws) client is not yet supported", "uri", uri);
                throw new UnsupportedOperationException("WebSocket client not yet implemented");
            }
            // Scheme matching is case-sensitive, so "TCP" lands here; a URI with no scheme never
            // gets this far, because switching on a null getScheme() throws NullPointerException.
            default -> {
                Log.error("Unsupported client URI scheme", "scheme", uri.getScheme(), "uri", uri);
                throw new IllegalArgumentException("Unsupported scheme: " + uri.getScheme());
            }
        };
    }

    @Override
    public <LT, RT extends RemoteApi> FastMetaServer<LT, RT> makeServer(
            URI uri,
            FastMetaApi<LT, ?> localApiMeta,
            FastMetaApi<?, RT> remoteApiMeta,
            FastMetaServer.Handler<LT, RT> handler)
    {
        Log.info("Creating FastMeta server", "uri", uri);

        return switch (uri.getScheme()) {
            case "tcp" -> {
                // Registered the same way as clients, so close() reaches servers too.
                FastMetaServer<LT, RT> server = new NioTcpFastMetaServer<>(reactor, uri, localApiMeta, remoteApiMeta, handler);
                destroyer.add(server);
                yield server;
            }
            case "udp" -> {
                Log.error("UDP server is not yet supported", "uri", uri);
                throw new UnsupportedOperationException("UDP server not yet implemented");
            }
            case "ws" -> {
                Log.error("WebSocket (ws) server is not yet supported", "uri", uri);
                throw new UnsupportedOperationException("WebSocket server not yet implemented");
            }
            default -> {
                Log.error("Unsupported server URI scheme", "scheme", uri.getScheme(), "uri", uri);
                throw new IllegalArgumentException("Unsupported scheme: " + uri.getScheme());
            }
        };
    }
}
