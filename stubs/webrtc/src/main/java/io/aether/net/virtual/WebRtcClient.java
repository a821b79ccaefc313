// Stand-in for the WebRTC client (no WebRTC peer or signalling here); see the class comment and README.md.
package io.aether.net.virtual;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Stand-in for the WebRTC client: a WebRTC peer and its signalling are not available here. It
 * carries the link over a plain datagram socket to the URI's host and port (a udp:// server there
 * answers it), so webrtc:// URIs run; there is no ICE, DTLS or SCTP.
 */
class WebRtcClient {
    private final URI uri;

    WebRtcClient(URI uri) {
        this.uri = uri;
    }

    SocketTransport connect() throws IOException {
        InetSocketAddress remote = new InetSocketAddress(uri.getHost(), uri.getPort());
        DatagramSocket socket = new DatagramSocket();
        socket.connect(remote);
        UdpTransport transport = new UdpTransport(socket, remote);
        transport.startReading();
        return transport;
    }
}
