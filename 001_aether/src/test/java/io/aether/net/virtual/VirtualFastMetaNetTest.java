/*
 * Exercises the network implementation that ModuleAutoRun installs as FastMetaNet.INSTANCE over
 * tcp, udp, webrtc, ws, wss and udp broadcast. Each test starts a server whose per-connection Peer
 * records an incoming nonce and answers nonce n with n + 1 on the same connection. The client side
 * makes one call, then waits on queues for both directions. Servers bind to ports found by
 * freePort. Each test stops its server, and closes its client, in a finally block.
 */
package io.aether.net.virtual;

import io.aether.api.peerapi.PeerRootApi;
import io.aether.api.peerapi.PeerSessionStream;
import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.ModuleAutoRun;
import io.aether.utils.Settings;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.*;

class VirtualFastMetaNetTest {
    static FastMetaNet net;

    /**
     * Records nonce calls; the server side answers each nonce n with nonce n + 1 through the
     * same connection.
     */
    static class Peer implements PeerRootApi {
        final BlockingQueue<Integer> nonces = new LinkedBlockingQueue<>();
        /**
         * The client-side peer gets null here, so it only records. The exchange then ends after
         * one call each way instead of bouncing back and forth.
         */
        final MetaContext replyTo;

        Peer(MetaContext replyTo) {
            this.replyTo = replyTo;
        }

        @Override
        public void nonce(int data) {
            nonces.add(data);
            // makeRemote on the connection's own context sends the answer back to the caller.
            if (replyTo != null) replyTo.makeRemote(PeerRootApi.META).nonce(data + 1);
        }

        @Override
        public void hello(short uidHash, SignedKey[] serverKeys, SignedKey[] peerSigns, SignedKey[] peerKeys, short[] requestUidHash) {
        }

        @Override
        public void enter(PeerSessionStream stream) {
        }
    }

    @BeforeAll
    static void autorun() {
        // After initialization, the assertion below expects VirtualFastMetaNet to have installed
        // itself as FastMetaNet.INSTANCE.
        ModuleAutoRun.initialize("test");
        net = FastMetaNet.INSTANCE.get();
        assertInstanceOf(VirtualFastMetaNet.class, net, "set by VirtualFastMetaNet.autorun");
    }

    /**
     * Binds port 0 so the OS picks a free port, then releases it for the server. UDP and TCP ports
     * are separate, so UDP asks a DatagramSocket.
     */
    static int freePort(boolean udp) throws Exception {
        if (udp) {
            try (DatagramSocket s = new DatagramSocket(0)) {
                return s.getLocalPort();
            }
        }
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * A server whose peers record each nonce in atServer and answer it.
     */
    static FastMetaServer<PeerRootApi> serverAt(String uri, BlockingQueue<Integer> atServer) {
        // The anonymous subclass records into atServer first; super.nonce then stores the value
        // and answers n + 1.
        return net.makeServer(URI.create(uri), PeerRootApi.META, ctx -> new Peer(ctx) {
            @Override
            public void nonce(int data) {
                atServer.add(data);
                super.nonce(data);
            }
        });
    }

    /**
     * The client calls the server, the server calls back: one call each way over the scheme.
     */
    void callEachWay(String serverScheme, String clientScheme) throws Exception {
        // The server scheme decides which socket kind the port is checked on; a webrtc client
        // still targets a udp server.
        int port = freePort(serverScheme.equals("udp"));
        BlockingQueue<Integer> atServer = new LinkedBlockingQueue<>();
        FastMetaServer<PeerRootApi> server = serverAt(serverScheme + "://127.0.0.1:" + port, atServer);
        Peer local = new Peer(null);
        MetaContext client = net.makeClient(URI.create(clientScheme + "://127.0.0.1:" + port), PeerRootApi.META, ctx -> local);
        try {
            client.makeRemote(PeerRootApi.META).nonce(10);
            // poll returns null after 10 seconds, which fails assertEquals. The scheme is used as
            // the failure message.
            assertEquals(10, atServer.poll(10, TimeUnit.SECONDS), clientScheme);
            assertEquals(11, local.nonces.poll(10, TimeUnit.SECONDS), clientScheme);
        } finally {
            client.close();
            server.stop();
        }
    }

    @Test
    void serverAndClientOverTcpUdpAndWebRtc() throws Exception {
        callEachWay("tcp", "tcp");
        callEachWay("udp", "udp");
        // A webrtc client is paired with a udp server.
        callEachWay("udp", "webrtc");
    }

    /**
     * ws and wss: the JDK's WebSocket client sends binary frames holding length-prefixed calls and
     * gets the server's calls back the same way.
     */
    @Test
    void serverOverWsAndWss(@TempDir Path dir) throws Exception {
        File ks = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret123")
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals(0, keytool.waitFor());
        // The server side loads its key store from these settings.
        Settings.set(VirtualSslManager.KEY_STORE, ks.getPath());
        Settings.set(VirtualSslManager.KEY_STORE_PASSWORD, "secret123");

        // The client trusts exactly the key store just generated, so the self-signed certificate
        // is accepted without trusting anything else.
        KeyStore trust = KeyStore.getInstance(ks, "secret123".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);

        wsCallEachWay("ws", HttpClient.newHttpClient());
        wsCallEachWay("wss", HttpClient.newBuilder().sslContext(ssl).build());
    }

    void wsCallEachWay(String scheme, HttpClient http) throws Exception {
        int port = freePort(false);
        BlockingQueue<Integer> atServer = new LinkedBlockingQueue<>();
        FastMetaServer<PeerRootApi> server = serverAt(scheme + "://127.0.0.1:" + port, atServer);
        Peer local = new Peer(null);
        MetaContextBase clientCtx = new MetaContextBase();
        clientCtx.setLocalApi(local);
        // Each binary frame must hold a pack-number length followed by exactly that many call
        // bytes, so the test assumes one whole call per onBinary. request(1) asks the
        // flow-controlled JDK WebSocket for the next message.
        WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create(scheme + "://127.0.0.1:" + port + "/"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
                byte[] b = new byte[data.remaining()];
                data.get(b);
                DataInOutStatic in = new DataInOutStatic(b);
                int len = DeserializerPackNumber.INSTANCE.put(in).intValue();
                assertEquals(len, in.getSizeForRead());
                PeerRootApi.META.makeLocal(clientCtx, in);
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        try {
            clientCtx.makeRemote(PeerRootApi.META).nonce(20);
            // The queued call bytes are taken from the context and framed with a pack-number
            // length prefix, as the server expects.
            byte[] call = clientCtx.remoteDataToArray();
            DataInOut frame = new DataInOut();
            SerializerPackNumber.INSTANCE.put(frame, call.length);
            frame.write(call);
            ws.sendBinary(ByteBuffer.wrap(frame.toArray()), true).get(10, TimeUnit.SECONDS);
            assertEquals(20, atServer.poll(10, TimeUnit.SECONDS), scheme);
            assertEquals(21, local.nonces.poll(10, TimeUnit.SECONDS), scheme);
        } finally {
            // abort drops the WebSocket at once, without a closing handshake.
            ws.abort();
            server.stop();
        }
    }

    /**
     * A broadcast sent to a loopback address reaches a udp server listening there, and the
     * server's answer comes back to the broadcasting side.
     */
    @Test
    void broadcastReachesListener() throws Exception {
        int port = freePort(true);
        BlockingQueue<Integer> atServer = new LinkedBlockingQueue<>();
        FastMetaServer<PeerRootApi> server = serverAt("udp://127.0.0.1:" + port, atServer);
        Peer local = new Peer(null);
        // The broadcast targets the server's loopback address. The factory supplies the local peer
        // that receives the server's answer.
        FastMetaBroadcast<PeerRootApi> broadcast = net.makeBroadcastClient(URI.create("udp://127.0.0.1:" + port), PeerRootApi.META, ctx -> local);
        try {
            broadcast.send(PeerRootApi.META, r -> r.nonce(30));
            assertEquals(30, atServer.poll(10, TimeUnit.SECONDS));
            assertEquals(31, local.nonces.poll(10, TimeUnit.SECONDS));
        } finally {
            broadcast.destroy(true);
            server.stop();
        }
    }

    /**
     * A frame whose length prefix is out of range ends the connection: the server closes it.
     */
    @Test
    void badLengthPrefixClosesTheConnection() throws Exception {
        int port = freePort(false);
        // A raw TCP socket is used so malformed bytes reach the server without going through a
        // client.
        FastMetaServer<PeerRootApi> server = net.makeServer(URI.create("tcp://127.0.0.1:" + port), PeerRootApi.META, ctx -> new Peer(ctx));
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10_000);
            // The server reads these bytes as an out-of-range length prefix.
            s.getOutputStream().write(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1});
            // read returns -1 once the server has closed the stream. The 10-second timeout turns a
            // server that stays open into a SocketTimeoutException instead of a hang.
            assertEquals(-1, s.getInputStream().read());
        } finally {
            server.stop();
        }
    }
}
