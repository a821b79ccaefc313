/*
 * Runs one non-blocking TCP client connection on its own daemon worker thread, where a selector
 * loop finishes the connect, reads framed packets and writes queued data. Each frame is a
 * packed-number size prefix followed by that many body bytes; incoming bodies are dispatched
 * through localApiMeta, and outgoing data gathered by the inherited context is framed the same way
 * when the key is write-ready. connectedFuture completes once the connect is handled and gets the
 * error when the loop ends by exception. flush and close only change interest bits, wake the
 * selector or tear down through destroyChannel, which runs at most once.
 */
package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastApiContextLocal;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.net.serialization.DeserializerSizeStream;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FastApiContextClientNIO<LT, RT extends RemoteApi> extends FastApiContextLocal<LT> implements Runnable {

    public final FastMetaApi<LT, ?> localApiMeta;
    public final FastMetaApi<?, RT> remoteApiMeta;
    public final AFuture connectedFuture = AFuture.make();
    private final SocketChannel channel;
    private final Selector selector;
    private final SelectionKey key;
    /**
     * Holds the bytes of one read call only; it is drained into an array and cleared each time, so
     * a partial body survives in pendingBytes instead.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(65536);
    /**
     * Kept in read mode; flipping a fresh buffer sets its limit to 0, so it starts with nothing
     * remaining, and one framed packet must fit in its 65536 bytes.
     */
    private final ByteBuffer internalWriteBuffer = ByteBuffer.allocate(65536).flip();
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    private final DeserializerSizeStream deserializerSizeStream = new DeserializerSizeStream();
    /**
     * Body bytes of a packet whose size prefix was already decoded but whose body had not fully
     * arrived; pendingSize holds that size, or -1 when the next bytes begin with a size prefix.
     */
    private byte[] pendingBytes = new byte[0];
    private long pendingSize = -1;

    private final LNode logContext;

    public FastApiContextClientNIO(SocketChannel channel,
                                   FastMetaApi<LT, ?> localApiMeta, FastMetaApi<?, RT> remoteApiMeta,
                                   AFunction<RT, LT> localApi, LNode logContext) throws IOException {

        super(c -> localApi.apply(remoteApiMeta.makeRemote(c)));
        this.logContext = logContext;
        this.channel = Objects.requireNonNull(channel);
        this.localApiMeta = localApiMeta;
        this.remoteApiMeta = remoteApiMeta;
        this.selector = Selector.open();
        this.channel.configureBlocking(false);
        this.key = this.channel.register(this.selector, SelectionKey.OP_CONNECT);
        this.key.attach(this);
        // The thread name reads the remote port when the thread is created; a closed channel then
        // destroys this context and yields no thread, and other I/O errors become a
        // RuntimeException.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            try {
                Thread t = new Thread(r, "NIO-Client-Worker-" + ((InetSocketAddress) channel.getRemoteAddress()).getPort());
                t.setDaemon(true);
                return t;
            } catch (ClosedChannelException e) {
                destroyChannel();
                return null;
            } catch (IOException e) {
                throw new RuntimeException("Failed to get remote address for thread name.", e);
            }
        });
        executor.execute(this);
        // The worker executor takes no further tasks, so its thread ends once run returns.
        executor.shutdown();
        connectedFuture.onCancel(executor::shutdown);
    }

    @Override
    public void run() {
        try (var ln = Log.context(logContext)) {
            while (channel.isOpen() && !isClosed.get()) {
                // Queued outgoing data triggers a wakeup first, so select returns at once instead
                // of blocking and write interest can be armed below.
                if (!isEmpty()) {
                    this.selector.wakeup();
                }
                this.selector.select();

                Iterator<SelectionKey> keys = this.selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid()) continue;

                    try {
                        if (key.isConnectable()) {
                            handleConnect(key);
                        }
                        if (key.isReadable()) {
                            readFromChannel(key);
                        }
                        if (key.isWritable()) {
                            writeToChannel(key);
                        }
                    } catch (CancelledKeyException e) {
                        destroyChannel();
                        break;
                    } catch (ClosedChannelException e) {
                        throw e;
                    } catch (IOException e) {
                        Log.warn("I/O error on channel: $channel", e, "socket", "nio client", "channel", channel);
                        destroyChannel();
                    }
                }

                try {
                    // writeToChannel drops back to OP_READ after each fully sent packet, so
                    // OP_WRITE is re-armed here while data is still queued.
                    if (this.key.isValid() && !isEmpty() && (this.key.interestOps() & SelectionKey.OP_WRITE) == 0) {
                        this.key.interestOps(this.key.interestOps() | SelectionKey.OP_WRITE);
                    }
                } catch (CancelledKeyException e) {
                    Log.trace("SelectionKey was cancelled during interestOps modification. Exiting loop condition check.", "socket", "nio client", "channel", channel);
                }
            }
        } catch (ClosedChannelException e) {
            Log.info("Client channel closed gracefully: $channel", "socket", "nio client", "channel", channel);
            connectedFuture.error(e);
        } catch (ClosedSelectorException e) {
            Log.info("Client selector closed gracefully: $channel", "socket", "nio client", "channel", channel);
            connectedFuture.error(e);
        } catch (Exception e) {
            Log.warn("Client worker error for channel: $channel", e, "socket", "nio client", "channel", channel);
            connectedFuture.error(e);
        } finally {
            destroyChannel();
        }
    }

    /**
     * Finishes a pending connect, switches interest to reads only and completes connectedFuture;
     * an exception from finishConnect reaches run's IOException handler, which closes the
     * connection.
     */
    private void handleConnect(SelectionKey key) throws IOException {
        SocketChannel ch = (SocketChannel) key.channel();
        if (ch.isConnectionPending()) {
            ch.finishConnect();
        }
        key.interestOps(SelectionKey.OP_READ);
        connectedFuture.done();
        Log.info("client connected successfully to: $address", "socket", "nio client", "address", ch.getRemoteAddress());
    }

    private void readFromChannel(SelectionKey key) throws IOException {
        int bytesRead = channel.read(readBuffer);
        if (bytesRead == -1) throw new ClosedChannelException();
        if (bytesRead == 0) return;

        readBuffer.flip();
        // Saved body bytes go before the new ones so parsing resumes at that body's start: 3 saved
        // bytes plus 10 read give a 13-byte array.
        byte[] rawBytes = new byte[pendingBytes.length + readBuffer.remaining()];
        System.arraycopy(pendingBytes, 0, rawBytes, 0, pendingBytes.length);
        readBuffer.get(rawBytes, pendingBytes.length, readBuffer.remaining());
        readBuffer.clear();
        pendingBytes = new byte[0];

        DataInOutStatic b = new DataInOutStatic(rawBytes);
        b.getWritePos();

        while (b.isReadable()) {
            // A size saved by the previous call is used once and cleared. Example: the prefix says
            // 300 but 120 bytes are present, so 300 and those 120 bytes are saved; a later
            // 200-byte read yields 320 bytes, the body takes 300 and 20 remain for the next
            // prefix.
            long size = pendingSize;
            pendingSize = -1;
            if (size < 0) {
                // An incomplete prefix ends the read without copying anything to pendingBytes;
                // deserializerSizeStream is reset only after it yields a full value.
                if (!deserializerSizeStream.put(b)) return; // Wait for more data

                size = deserializerSizeStream.getValue();
                deserializerSizeStream.reset();
            }
            if (size == 0) continue;
            // A body is read into one byte array, so its size must fit an int; larger sizes close
            // the connection through run.
            if (size > Integer.MAX_VALUE) {
                Log.error("Packet size too large: $size", "socket", "nio client", "size", size);
                throw new IOException("Packet too large");
            }
            if (b.getSizeForRead() < size) {
                Log.warn("received incomplete packet body.", "socket", "nio client", "expected", size, "available", b.getSizeForRead(), "channel", channel);
                // The body so far and its size are kept until the rest arrives.
                pendingSize = size;
                pendingBytes = b.readBytes((int) b.getSizeForRead());
                return; // not enough data
            }
            byte[] pkgBody = b.readBytes((int) size);
            try {
                // Each complete body is decoded by localApiMeta against this context and the
                // inherited local object; any failure becomes an IOException so run closes the
                // connection.
                this.localApiMeta.makeLocal(this, pkgBody, localApi);
            } catch (Exception e) {
                Log.error("Error processing received NIO data: $error", e, "socket", "nio client", "error", e.getMessage(), "channel", channel);
                throw new IOException("Data processing error", e);
            }
        }
    }

    private void writeToChannel(SelectionKey key) throws IOException {
        // A new packet is framed only after the previous one is fully sent; all data taken from
        // remoteDataToArray becomes one packet behind its packed length.
        if (!internalWriteBuffer.hasRemaining()) {
            byte[] rawData = remoteDataToArray();
            if (rawData.length > 0) {
                DataInOut sizeDataOut = new DataInOut();
                new SerializerPackNumber().put(sizeDataOut, rawData.length);
                byte[] lengthBytes = sizeDataOut.toArray();

                int totalSize = lengthBytes.length + rawData.length;
                // The IllegalStateException is not an IOException, so it passes the per-key
                // handler and reaches run's generic handler, which errors connectedFuture and
                // destroys the channel.
                if (totalSize > internalWriteBuffer.capacity()) {
                    Log.error("Internal write buffer too small for packet of size: $totalSize", "socket", "nio client", "totalSize", totalSize);
                    throw new IllegalStateException("Internal write buffer too small for a single packet.");
                }

                internalWriteBuffer.clear();
                internalWriteBuffer.put(lengthBytes);
                internalWriteBuffer.put(rawData);
                internalWriteBuffer.flip();
            }
        }

        if (internalWriteBuffer.hasRemaining()) {
            channel.write(internalWriteBuffer);
        }

        if (!internalWriteBuffer.hasRemaining()) {
            internalWriteBuffer.clear();
            internalWriteBuffer.limit(0);
            key.interestOps(SelectionKey.OP_READ);
        } else {
            // On a partial write, compact moves the unsent bytes to the front and flip restores
            // read mode over them: 100 of 300 sent leaves 200 remaining from index 0.
            internalWriteBuffer.compact();
            internalWriteBuffer.flip();
        }
    }

    /**
     * Sends nothing itself: it arms OP_WRITE, wakes the selector and completes sendFuture at once,
     * so done means handed to the worker, not written. A cancelled key or closed channel errors
     * sendFuture instead.
     */
    @Override
    public void flush(AFuture sendFuture) {
        if (isEmpty()) {
            sendFuture.done();
            return;
        }
        if (channel.isOpen()) {
            try {
                this.key.interestOps(this.key.interestOps() | SelectionKey.OP_WRITE);
            } catch (CancelledKeyException e) {
                sendFuture.error(new ClosedChannelException());
                return;
            }
            this.selector.wakeup();
            sendFuture.done();
        } else {
            sendFuture.error(new ClosedChannelException());
        }
    }

    @Override
    public AFuture close() {
        Log.info("client initiated close on channel: $channel", "socket", "nio client", "channel", channel);
        destroyChannel();
        return AFuture.completed();
    }

    private void destroyChannel() {
        // compareAndSet lets teardown run once across run, its error paths, close and the thread
        // factory. Closing the selector wakes a blocked select, and the next selectedKeys call
        // throws ClosedSelectorException, which run logs as a graceful close.
        if (isClosed.compareAndSet(false, true)) {
            try {
                if (channel.isOpen()) channel.close();
                selector.close();
            } catch (IOException e) {
                Log.error("Error closing NIO client resources for: $channel", e, "socket", "nio client", "channel", channel);
            }
        }
    }
}
