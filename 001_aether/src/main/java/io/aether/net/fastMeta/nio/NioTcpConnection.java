package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastApiContext;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.AFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Internal implementation of a FastMetaNet.Connection for the NIO TCP stack.
 * <p>
 * Instances of this class are created and managed by {@link NioTcpFastMetaClient}
 * and {@link NioTcpFastMetaServer}. User code should not create instances directly.
 * <p>
 * All operations are non-blocking. The {@link #write(byte[])} method and the context's
 * flush queue data for writing, and the actual network I/O is handled asynchronously
 * by the {@link NioReactor}.
 *
 * @param <LT> The type of the local API (the implementation, e.g., ClientImpl).
 * @param <RT> The type of the remote API (the proxy, e.g., ServerRpc).
 */
class NioTcpConnection<LT, RT extends RemoteApi> implements FastMetaNet.Connection<LT, RT>, NioEventHandler {

    private final NioReactor reactor;
    private final SocketChannel channel;
    private final FastMetaApi<LT, ?> localApiMeta;
    private final Consumer<NioTcpConnection<LT, RT>> closeCallback;
    private final LNode logContext;

    /**
     * Holds a single packet to be written to the socket, along with its associated future.
     */
    private static class WriteRequest {
        final ByteBuffer buffer;
        final AFuture future;

        WriteRequest(ByteBuffer buffer, AFuture future) {
            this.buffer = buffer;
            this.future = future;
        }
    }

    private final AtomicBoolean isWritableFlag = new AtomicBoolean(true);
    private final AtomicBoolean closing = new AtomicBoolean(false);

    private final FastApiContext context;
    private final RT remoteApi;
    private LT localApi;
    private SelectionKey selectionKey;

    // State for reading data
    private final ByteBuffer readBuffer = ByteBuffer.allocate(64 * 1024);
    private final DataInOut sizeBuffer = new DataInOut(16); // Buffer for reading the variable-length size
    private final ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream(); // Collects payloads spanning several reads

    /**
     * Internal state machine for the {@link #processReadBuffer()} method.
     */
    private enum ReadState {
        /**
         * Reading the variable-length packet size header.
         */
        READ_SIZE,
        /**
         * Reading the packet payload.
         */
        READ_PAYLOAD
    }

    private ReadState readState = ReadState.READ_SIZE;
    private int payloadSize = -1;

    // State for writing data
    private final Queue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<>();

    /**
     * Constructs a new connection handler.
     *
     * @param reactor       The central reactor that manages this channel's key.
     * @param channel       The established SocketChannel.
     * @param localApiMeta  Metadata describing how to handle the 'LT' (local API).
     * @param remoteApiMeta Metadata describing how to create 'RT' (remote API proxy).
     * @param closeCallback A callback to notify the owner (Server/Client) when this connection closes.
     */
    NioTcpConnection(NioReactor reactor, SocketChannel channel,
                     FastMetaApi<LT, ?> localApiMeta,
                     FastMetaApi<?, RT> remoteApiMeta,
                     Consumer<NioTcpConnection<LT, RT>> closeCallback) {
        this.reactor = reactor;
        this.channel = channel;
        this.localApiMeta = localApiMeta;
        this.closeCallback = closeCallback;

        String remoteAddr = "unknown";
        try {
            remoteAddr = channel.getRemoteAddress().toString();
        } catch (IOException ignored) {
        }

        this.logContext = Log.of("remote", remoteAddr, "socket", "server nio");

        // Create the context that tells the api proxies how to send data.
        this.context = new FastApiContext() {
            @Override
            public void flush(AFuture sendFuture) {
                // This is called by RemoteApi proxies when they send a message.
                // It collects all pending data in the context and queues it for writing.
                handleFlush(sendFuture);
            }
        };

        // Create the RemoteApi proxy that this side can call.
        this.remoteApi = remoteApiMeta.makeRemote(context);

        // The localApi is set later by the server/client
        // after this connection is fully constructed.
    }

    /**
     * Sets the local API implementation. This is called by the server or client
     * immediately after this connection is created.
     */
    void setLocalApi(LT localApi) {
        this.localApi = localApi;
    }

    public LNode getLogContext() {
        return logContext;
    }

    @Override
    public void handleEvent(SelectionKey key) {
        this.selectionKey = key; // Store the key for later use
        try (var l = logContext.context()) {
            // Check if the key is still valid before processing
            if (!key.isValid()) {
                closeConnection(new IOException("Invalid selection key during event handling"));
                return;
            }

            if (key.isWritable()) {
                handleWrite();
            }
            // Check again if still valid after write
            if (key.isValid() && key.isReadable()) {
                handleRead();
            }
        } catch (Exception e) {
            Log.warn("Error during event handling, closing connection", e);
            closeConnection(e);
        }
    }

    /**
     * Handles all incoming data.
     * <p>
     * This method is called when the selector notifies that the channel is readable.
     * It reads from the channel into {@link #readBuffer}, then feeds that buffer
     * to {@link #processReadBuffer()} which runs the state machine.
     */
    private void handleRead() {
        int bytesRead;
        try {
            bytesRead = channel.read(readBuffer);
        } catch (IOException e) {
            Log.warn("Read error", e);
            closeConnection(e);
            return;
        }

        if (bytesRead == -1) {
            // End of stream
            Log.info("Remote closed connection (End of Stream)");
            closeConnection(new IOException("End of Stream"));
            return;
        }

        if (bytesRead > 0) {
            // Prepare buffer to be read from
            readBuffer.flip();

            processReadBuffer();

            // Prepare buffer for more writing (preserves unread data)
            readBuffer.compact();
        }
    }

    /**
     * Drives the read state machine.
     * <p>
     * This loop tries to read a full packet. It operates on the {@link #readBuffer}.
     * - It reads the packet size from the stream.
     * - It reads the payload data.
     */
    private void processReadBuffer() {
        while (readBuffer.hasRemaining() && !closing.get()) { // Keep processing while there's data
            if (readState == ReadState.READ_SIZE) {
                if (!tryReadPacketSize()) {
                    // Not enough data (packet size header) yet, wait for more
                    break; // Exit loop to call compact()
                }
                // If size was read, fall through to READ_PAYLOAD check immediately (no extra loop)
            }

            if (readState == ReadState.READ_PAYLOAD) {
                byte[] payload;
                if (payloadBuffer.size() == 0 && readBuffer.remaining() >= payloadSize) {
                    // Entire payload is available in buffer
                    payload = new byte[payloadSize];
                    readBuffer.get(payload);
                } else {
                    // Collect the payload across reads, as it may exceed the read buffer
                    int chunk = Math.min(payloadSize - payloadBuffer.size(), readBuffer.remaining());
                    if (chunk > 0) {
                        byte[] part = new byte[chunk];
                        readBuffer.get(part);
                        payloadBuffer.write(part, 0, chunk);
                    }
                    if (payloadBuffer.size() < payloadSize) {
                        // Not enough data (payload) yet, wait for more
                        break; // Exit loop to call compact()
                    }
                    payload = payloadBuffer.toByteArray();
                    payloadBuffer.reset();
                }

                // Process the payload
                dispatchPacket(payload);

                // Reset for next packet
                readState = ReadState.READ_SIZE;
                payloadSize = -1;
                sizeBuffer.clear();
                // Loop continues if readBuffer still has data
            }
        }
    }

    /**
     * Attempts to read the variable-length packet size header from the {@link #readBuffer}.
     * <p>
     * On an unrecoverable deserialization error or an invalid size the connection is closed.
     *
     * @return {@code true} if the full size was read, {@code false} if more data is needed
     * or the connection was closed.
     */
    private boolean tryReadPacketSize() {
        // Remember the position so the header bytes can be re-read
        // once more data has arrived.
        int initialReadPos = readBuffer.position();
        while (readBuffer.hasRemaining()) {
            byte b = readBuffer.get();
            sizeBuffer.writeByte(b);

            // This is a bit slow (create new DataInOutStatic each time)
            // but required by the framework.
            DataInOutStatic sizeView = new DataInOutStatic(sizeBuffer.getData(), 0, sizeBuffer.getWritePos());
            try {
                Number sizeNum = DeserializerPackNumber.INSTANCE.put(sizeView);
                long size = sizeNum.longValue();
                if (size < 0 || size > Integer.MAX_VALUE) {
                    IOException sizeError = new IOException("Invalid packet size: " + size);
                    Log.error("Fatal error parsing packet size", sizeError);
                    closeConnection(sizeError);
                    return false;
                }
                //success
                payloadSize = (int) size;
                payloadBuffer.reset();

                readState = ReadState.READ_PAYLOAD;
                sizeBuffer.clear(); // Clear for next packet
                return true;
            } catch (IndexOutOfBoundsException e) {
                // Not enough bytes for VLQ yet, continue reading
            } catch (Exception e) {
                // Other error. This could be a fatal stream error.
                // We will close the connection.
                Log.error("Fatal error parsing packet size", e);
                closeConnection(e);
                return false;
            }
        }
        // If we run out of bytes and didn't finish, reset position so the header is re-read
        sizeBuffer.clear();
        readBuffer.position(initialReadPos);
        return false;
    }

    /**
     * Dispatches a fully received payload to the local API.
     * <p>
     * Wraps the payload in {@link DataInOutStatic} and passes it to
     * {@code localApiMeta.makeLocal(...)}.
     *
     * @param payload The byte array of the packet.
     */
    private void dispatchPacket(byte[] payload) {
        try {
            DataInOutStatic in = new DataInOutStatic(payload);
            localApiMeta.makeLocal(context, in, localApi);
        } catch (Exception e) {
            Log.error("Error during makeLocal (packet processing). Closing connection.", e);
            closeConnection(e);
        }
    }

    /**
     * Handles the writable socket event.
     * <p>
     * This method is called by the reactor thread only when the channel has signaled
     * it is ready for writing (because we registered the {@code OP_WRITE} interest).
     * <p>
     * It drains the {@link #writeQueue} by calling {@code channel.write()} as long
     * as the channel accepts all data of a request.
     * <p>
     * If the queue becomes empty, it deregisters the {@code OP_WRITE} interest.
     */
    private void handleWrite() {
        WriteRequest request = writeQueue.peek();
        while (request != null) {
            try {
                channel.write(request.buffer);
            } catch (IOException e) {
                Log.warn("Write error, closing connection", e);
                request.future.tryCancel();
                closeConnection(e);
                return;
            }

            if (request.buffer.hasRemaining()) {
                // Not all data was written, socket buffer is full.
                isWritableFlag.set(false);
                return; // Wait for next OP_WRITE event.
            }

            // This entire request was written successfully.
            writeQueue.poll(); // Remove it.
            request.future.tryDone();

            // Try to write the next item in the queue in this loop.
            request = writeQueue.peek();
        }

        // This point is reached only if the queue is now empty.
        isWritableFlag.set(true);
        if (selectionKey.isValid() && writeQueue.isEmpty()) {
            // Deregister OP_WRITE when done with all data.
            selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
        }
    }

    /**
     * Handles the flush request from a remote API proxy.
     * <p>
     * This method assembles all remote data written by the
     * proxy into a single byte array, prepends the variable-length
     * packet size, and queues the framed {@link ByteBuffer} to the
     * {@link #writeQueue}.
     * <p>
     * It then schedules the {@code OP_WRITE} interest to be re-registered
     * with the {@link NioReactor}.
     *
     * @param sendFuture The future to be completed when the data is written.
     */
    private void handleFlush(AFuture sendFuture) {
        try (var l = logContext.context()) {

            if (closing.get()) {
                Log.trace("Flush called on closing connection, cancelling future.");
                sendFuture.tryCancel();
                return;
            }

            DataInOut combinedData = new DataInOut();
            context.remoteDataToArray(combinedData);

            if (combinedData.getSizeForRead() == 0) {
                if (!writeQueue.isEmpty()) {
                    // Queue is not empty, link this new future to the last queued one
                    Log.trace("Flush called with empty context data but non-empty write queue. Linking future.");
                    WriteRequest lastRequest = null;
                    for (WriteRequest req : writeQueue) {
                        lastRequest = req;
                    }
                    if (lastRequest != null) {
                        lastRequest.future.to(sendFuture);
                        return; // Done
                    }
                    // This is an unlikely race, but if it happens, just complete.
                    sendFuture.tryDone();
                    return;
                }
                sendFuture.tryDone();
                return;
            }

            // Add framing (length prefix)
            final byte[] payload = combinedData.toArray();
            DataInOut packet = new DataInOut(payload.length + 10); // space for length
            SerializerPackNumber.INSTANCE.put(packet, payload.length);
            packet.write(payload);

            ByteBuffer bufferToSend = ByteBuffer.wrap(packet.toArray());
            WriteRequest writeRequest = new WriteRequest(bufferToSend, sendFuture);

            writeQueue.add(writeRequest);

            if (selectionKey != null && selectionKey.isValid()) {
                reactor.addTask(() -> {
                    try (var l2 = logContext.context()) { // New context for task
                        if (selectionKey.isValid()) {
                            int currentOps = selectionKey.interestOps();
                            if ((currentOps & SelectionKey.OP_WRITE) == 0) {
                                selectionKey.interestOps(currentOps | SelectionKey.OP_WRITE);
                            }
                        }
                    }
                });
            } else if (selectionKey != null) {
                // A null key means no event has come yet: the request stays queued, and the first
                // OP_WRITE event, which the registration asks for, sends it.
                Log.warn("SelectionKey invalid during flush scheduling, cancelling future.");
                sendFuture.tryCancel();
                clearWriteQueueAndCancelFutures();
            }
        }
    }

    /**
     * Initiates the closing process for this connection.
     * <p>
     * This is an idempotent method. It uses {@link #closing} flag to avoid
     * multiple closure attempts.
     * <p>
     * It delegates the actual resource cleanup task to the
     * {@link NioReactor} thread via {@code reactor.addTask()}.
     * <p>
     * It also cancels all pending write futures.
     *
     * @param e The exception or reason for closing.
     */
    @Override
    public void closeConnection(Exception e) {
        if (!closing.compareAndSet(false, true)) {
            return; // Already closing or closed
        }

        LNode reasonNode = LNode.of("reason", e != null ? e.getMessage() : "shutdown");
        Log.info("Closing connection", logContext, reasonNode);

        // Cancel any pending writes
        clearWriteQueueAndCancelFutures();

        // Notify the server/client that we are closed
        try {
            closeCallback.accept(this);
        } catch (Exception cbEx) {
            Log.error("Exception in close callback", cbEx, logContext);
        }

        // All actual socket cleanup must be done on the reactor thread
        reactor.addTask(() -> {
            if (selectionKey != null) {
                selectionKey.cancel();
            }
            try {
                channel.close();
            } catch (IOException ex) {
                Log.warn("Error closing socket channel", ex, logContext);
            }
        });
    }

    private void clearWriteQueueAndCancelFutures() {
        Log.trace("Clearing write queue and cancelling pending futures.", logContext);
        WriteRequest request;
        while ((request = writeQueue.poll()) != null) {
            request.future.tryCancel();
        }
        // Ensure isWritableFlag is false after clearing queue due to error/close
        isWritableFlag.set(false);
    }

    @Override
    public void read() {
        // No-op. Reading is driven by handleRead()
    }

    @Override
    public void stopRead() {
        // No-op. Reading is driven by handleRead()
    }

    @Override
    public AFuture write(byte[] data) {
        try (var l = logContext.context()) {
            if (closing.get()) {
                Log.warn("Attempting write on a closing connection.", logContext);
                return AFuture.canceled();
            }

            // Raw writes bypass the context, so the data must be framed here
            // and queued to the writeQueue directly.
            Log.warn("Direct write() called on connection, framing data...", logContext);

            // To properly frame, we must create the framed data.
            DataInOut packet = new DataInOut(data.length + 10);
            SerializerPackNumber.INSTANCE.put(packet, data.length);
            packet.write(data);

            AFuture writeFuture = AFuture.make();
            ByteBuffer bufferToSend = ByteBuffer.wrap(packet.toArray());

            WriteRequest writeRequest = new WriteRequest(bufferToSend, writeFuture);
            writeQueue.add(writeRequest);

            if (selectionKey != null && selectionKey.isValid()) {
                reactor.addTask(() -> {
                    try (var l2 = logContext.context()) { // New context for task
                        if (selectionKey.isValid()) {
                            int currentOps = selectionKey.interestOps();
                            if ((currentOps & SelectionKey.OP_WRITE) == 0) {
                                selectionKey.interestOps(currentOps | SelectionKey.OP_WRITE);
                            }
                        }
                    }
                });
            } else if (selectionKey != null) {
                Log.warn("SelectionKey invalid during direct write scheduling, cancelling future.");
                writeQueue.remove(writeRequest);
                writeFuture.tryCancel();
            }

            return writeFuture;
        }
    }

    @Override
    public LT getLocalApi() {
        return localApi;
    }

    @Override
    public RT getRemoteApi() {
        return remoteApi;
    }

    @Override
    public boolean isWritable() {
        // Check both the flag and the closing status
        return isWritableFlag.get() && !closing.get();
    }

    @Override
    public FastFutureContext getMetaContext() {
        return context;
    }

    @Override
    public AFuture destroy(boolean force) {
        //close connection
        closeConnection(new java.io.IOException("Destroy called" + (force ? " (forced)" : "")));
        return AFuture.completed();
    }
}
