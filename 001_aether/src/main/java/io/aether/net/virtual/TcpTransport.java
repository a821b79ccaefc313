package io.aether.net.virtual;

import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataInOut;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * SocketTransport over a TCP socket. Each send is one frame: the pack-number length, then the
 * data, as ConnectionReader reads it.
 */
class TcpTransport implements SocketTransport {
    private final Socket socket;
    private final OutputStream out;

    TcpTransport(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public void send(byte[] data) throws IOException {
        DataInOut frame = new DataInOut(data.length + 8);
        SerializerPackNumber.INSTANCE.put(frame, data.length);
        frame.write(data);
        // One write per frame, so frames of concurrent senders do not interleave.
        synchronized (out) {
            frame.writeTo(out);
            out.flush();
        }
    }

    @Override
    public boolean isActive() {
        return !socket.isClosed();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
