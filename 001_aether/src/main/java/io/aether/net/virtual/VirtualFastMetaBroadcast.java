/*
 * Sends API requests as single UDP datagrams to a broadcast or multicast target and dispatches
 * every datagram that comes back to the local API, answering each sender on the same socket. The
 * constructor validates the URI, opens the socket, starts the reader thread and completes ready()
 * at once. send serialises a request through remoteApiMeta into a pooled context and transmits the
 * bytes. readLoop copies each incoming datagram to its own virtual thread, where handleReply
 * builds a per-sender context and decodes it. destroy clears running and closes the socket,
 * stopping the reader; later sends then throw.
 */
package io.aether.net.virtual;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.PooledAutoFlushContext;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.BufferPool;
import io.aether.utils.Destroyer;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UDP broadcast client implementation. Holds a single {@link MulticastSocket}
 * used both for sending datagrams to the broadcast/multicast address and for
 * receiving reply datagrams from any server endpoint. The socket is shared
 * across all sends.
 */
final class VirtualFastMetaBroadcast<LT> implements FastMetaBroadcast<LT> {

    private final URI uri;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final AFunction<MetaContext, LT> contextConfigurator;
    private final Destroyer destroyer = new Destroyer("VirtualFastMetaBroadcast");
    /**
     * Pooled buffers back both the outbound contexts in send and the per-reply contexts in
     * handleReply.
     */
    private final BufferPool bufferPool = new BufferPool(16 * 1024);
    private final AFuture readyFuture = AFuture.make();

    private final AtomicBoolean running = new AtomicBoolean();
    private final DatagramSocket socket;
    private final InetSocketAddress target;
    private final Thread readerThread;

    VirtualFastMetaBroadcast(URI uri,
                             FastMetaApi<LT, ?> localApiMeta,
                             AFunction<MetaContext, LT> contextConfigurator) {
        this.uri = uri;
        this.localApiMeta = localApiMeta;
        this.contextConfigurator = contextConfigurator;

        String scheme = uri.getScheme();
        // Both schemes take the same path; only the host decides between broadcast and a multicast
        // group.
        if (!"udp".equals(scheme) && !"multicast".equals(scheme)) {
            throw new UnsupportedOperationException(
                    "Broadcast client supports only udp:// and multicast:// schemes, got: " + scheme);
        }
        int port = uri.getPort();
        // URI.getPort() returns -1 when the port is omitted, so such a URI is rejected here.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Broadcast URI must specify a valid port");
        }

        try {
            InetAddress group = resolveGroup(uri.getHost());
            // No local port is given, so the system picks one; replies sent to that port are what
            // readLoop receives.
            MulticastSocket ms = new MulticastSocket();
            ms.setTimeToLive(1);  // keep multicast datagrams local
            ms.setBroadcast(true);
            this.socket = ms;
            this.target = new InetSocketAddress(group, port);
        } catch (IOException e) {
            throw new RuntimeException("Failed to open broadcast socket for " + uri, e);
        }

        running.set(true);
        this.readerThread = Thread.ofVirtual()
                .name("virtual-broadcast-reader-" + port)
                .start(Log.wrap(this::readLoop));
        readyFuture.done();
    }

    private static InetAddress resolveGroup(String host) throws UnknownHostException {
        if (host == null || host.isEmpty() || "0.0.0.0".equals(host) || "broadcast".equals(host)) {
            return InetAddress.getByName("255.255.255.255");
        }
        return InetAddress.getByName(host);
    }

    @Override public AFuture ready() { return readyFuture; }

    @Override
    public <RT extends RemoteApi> void send(FastMetaApi<LT, RT> remoteApiMeta, AConsumer<RT> reqBuilder) {
        if (!running.get()) throw new IllegalStateException("Broadcast client is closed");
        PooledAutoFlushContext outbound = new PooledAutoFlushContext(destroyer, bufferPool);
        try {
            RT remote = remoteApiMeta.makeRemote(outbound);
            reqBuilder.accept(remote);
            // The bytes written by reqBuilder's calls go out as one datagram; the context is
            // retired in finally whether sending succeeds, fails or is skipped.
            byte[] data = outbound.remoteDataToArray();
            if (data.length == 0) {
                Log.warn("Broadcast request produced no data; nothing sent", "uri", uri.toString());
                return;
            }
            DatagramPacket packet = new DatagramPacket(data, data.length, target);
            socket.send(packet);
        } catch (IOException e) {
            throw new RuntimeException("Broadcast send failed for " + uri, e);
        } finally {
            outbound.retire();
        }
    }

    private void readLoop() {
        // One receive buffer is reused, so each datagram is copied out before the next receive and
        // the reply thread owns its own bytes.
        byte[] buf = new byte[65536];
        while (running.get()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                InetSocketAddress sender = new InetSocketAddress(packet.getAddress(), packet.getPort());
                // Each reply runs on its own virtual thread, so a slow handler does not delay
                // receiving further datagrams.
                Thread.ofVirtual()
                        .name("virtual-broadcast-reply-" + sender)
                        .start(Log.wrap(() -> handleReply(data, sender)));
            } catch (IOException e) {
                // Closing the socket in destroy makes receive throw; with running cleared that is
                // a normal exit and is not logged.
                if (!running.get()) return;
                Log.warn("Broadcast reader error", e);
            } catch (RuntimeException e) {
                // ignored
            }
        }
    }

    private void handleReply(byte[] data, InetSocketAddress sender) {
        final String clientIp = sender.getAddress().getHostAddress();
        final int clientPort = sender.getPort();

        PooledAutoFlushContext ctx = new PooledAutoFlushContext(destroyer, bufferPool) {
            @Override
            public Object getProperty(int key) {
                // Keys 1 and 2 expose the sender's IP text and port to the local API code; any
                // other key yields null.
                return switch (key) {
                    case 1 -> clientIp;
                    case 2 -> clientPort;
                    default -> null;
                };
            }
        };

        // If the configurator returns null, the context keeps whatever localApi it already had.
        LT localApi = contextConfigurator.apply(ctx);
        if (localApi != null) ctx.localApi = localApi;

        // Whatever the local API writes back is sent to the sender as one datagram per flush
        // callback; send failures are only logged.
        ctx.onFlushData(d -> {
            try {
                DatagramPacket reply = new DatagramPacket(d, d.length, sender);
                socket.send(reply);
            } catch (IOException e) {
                Log.warn("Broadcast reply send failed", e,
                        "uri", uri.toString(), "sender", sender.toString());
            }
        });

        // Decode errors are logged here and never reach the reader thread.
        try {
            DataInOut in = new DataInOut(data.length);
            in.write(data, 0, data.length);
            localApiMeta.makeLocal(ctx, in);
        } catch (Exception e) {
            Log.warn("Broadcast reply decode failed", e,
                    "uri", uri.toString(), "sender", sender.toString());
        }
    }

    @Override
    public AFuture destroy(boolean force) {
        // Only the first call closes the socket; later calls just return a completed future.
        if (!running.compareAndSet(true, false)) return AFuture.completed();
        try {
            socket.close();
        } catch (RuntimeException ignored) {
        }
        // Reader thread exits once the socket is closed; it is not joined.
        return AFuture.completed();
    }
}
