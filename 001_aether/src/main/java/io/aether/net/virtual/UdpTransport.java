/*
 * Adapts a DatagramSocket that sends to one remote address to the SocketTransport stream
 * interface. A virtual thread started by startReading copies each received datagram into
 * receiveQueue, and DatagramInputStream drains that queue so callers read datagrams as bytes. The
 * volatile running flag is shared by all sides. close clears it, closes the socket so the blocking
 * receive ends the reader thread, and queues an empty array so a reader waiting on the queue wakes
 * and reports end of stream.
 */
package io.aether.net.virtual;

import io.aether.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SocketTransport implementation for UDP protocol.
 * Wraps a DatagramSocket and queues incoming datagrams for reading.
 */
class UdpTransport implements SocketTransport {
    private final DatagramSocket socket;
    private final SocketAddress remoteAddress;
    private final LinkedBlockingQueue<byte[]> receiveQueue = new LinkedBlockingQueue<>();
    private final InputStream inputStream;
    private volatile boolean running = true;

    UdpTransport(DatagramSocket socket, SocketAddress remoteAddress) {
        this.socket = socket;
        this.remoteAddress = remoteAddress;
        this.inputStream = new DatagramInputStream();
    }

    /**
     * Start a reader thread that continuously receives datagrams.
     */
    void startReading() {
        // Until this is called, data reaches the stream only through direct receive calls.
        Thread.ofVirtual().name("udp-reader-" + remoteAddress).start(() -> {
            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (running) {
                try {
                    socket.receive(packet);
                    // Extract the actual data and queue it
                    byte[] data = new byte[packet.getLength()];
                    // Copies exactly getLength() bytes from the offset so the reused receive
                    // buffer can be overwritten while this datagram waits in the queue.
                    System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                    receive(data);
                } catch (IOException e) {
                    // After close the socket exception is expected and ends the thread silently;
                    // any other I/O error is logged and also ends it.
                    if (running) {
                        Log.warn("UDP read error", e);
                    }
                    break;
                }
            }
        });
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Queue an incoming datagram for reading.
     */
    void receive(byte[] data) {
        // Datagrams handed in after close are dropped.
        if (running) {
            receiveQueue.offer(data);
        }
    }

    @Override
    public void send(byte[] data) throws IOException {
        DatagramPacket packet = new DatagramPacket(data, data.length, remoteAddress);
        socket.send(packet);
    }

    @Override
    public boolean isActive() {
        return running && !socket.isClosed();
    }

    @Override
    public void close() {
        running = false;
        socket.close();
        // The marker is queued after running is cleared, which is how readers tell it from an
        // empty datagram received while open.
        receiveQueue.offer(new byte[0]); // Signal EOF
    }

    /**
     * InputStream that reads from the receive queue.
     */
    private class DatagramInputStream extends InputStream {
        private byte[] currentBuffer;
        private int position;

        @Override
        public int read() throws IOException {
            // Loops because an empty datagram received while open has no byte to return; it is
            // skipped and the next one is polled.
            while (currentBuffer == null || position >= currentBuffer.length) {
                // After close, datagrams already queued are still read before end of stream is
                // reported.
                if (!running && receiveQueue.isEmpty()) {
                    return -1;
                }
                try {
                    // A 30-second wait that expires while still open is reported as an
                    // IOException, not as end of stream.
                    currentBuffer = receiveQueue.poll(30, TimeUnit.SECONDS);
                    if (currentBuffer == null) {
                        if (!running) {
                            return -1;
                        }
                        throw new IOException("UDP read timeout");
                    }
                    position = 0;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("UDP read interrupted", e);
                }
                if (!running && currentBuffer.length == 0) {
                    // EOF signal
                    currentBuffer = null;
                    return -1;
                }
            }
            return currentBuffer[position++] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Unlike read(), this does not loop, so an empty datagram received while open makes it
            // return 0.
            if (currentBuffer == null || position >= currentBuffer.length) {
                if (!running && receiveQueue.isEmpty()) {
                    return -1;
                }
                try {
                    currentBuffer = receiveQueue.poll(30, TimeUnit.SECONDS);
                    if (currentBuffer == null) {
                        if (!running) {
                            return -1;
                        }
                        throw new IOException("UDP read timeout");
                    }
                    position = 0;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("UDP read interrupted", e);
                }
                if (!running && currentBuffer.length == 0) {
                    // EOF signal
                    currentBuffer = null;
                    return -1;
                }
            }

            int available = currentBuffer.length - position;
            // Copies at most the rest of the current datagram, never bytes from the next one. A
            // buffer at least as large as the datagram receives it whole in one call; a smaller
            // len leaves the remainder for the next call.
            int toCopy = Math.min(available, len);
            System.arraycopy(currentBuffer, position, b, off, toCopy);
            position += toCopy;

            if (position >= currentBuffer.length) {
                currentBuffer = null;
            }
            return toCopy;
        }
    }
}
