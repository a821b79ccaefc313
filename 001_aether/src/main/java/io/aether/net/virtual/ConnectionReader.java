/*
 * Splits a byte stream into length-prefixed frames and hands each one to the local API decoder.
 * readLoop appends each chunk to a pooled buffer and feeds bytes one at a time to a
 * PackNumberStreamParser until a payload length is known. It then waits until that many bytes are
 * buffered, copies them out and calls makeLocal, then resets for the next header. Parser state,
 * headerReady and payloadSize persist across reads, so a header or payload split over several
 * reads is resumed rather than lost.
 */
package io.aether.net.virtual;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.BufferPool;
import io.aether.utils.dataio.DataInOut;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

public class ConnectionReader<LT> {
    private final FastMetaApi<LT, ?> localApiMeta;
    private final MetaContext ctx;
    private final InputStream in;
    private final DataInOut buf;
    private final BufferPool bufferPool;

    public ConnectionReader(FastMetaApi<LT, ?> localApiMeta, MetaContext ctx, InputStream in, BufferPool pool) {
        this.localApiMeta = localApiMeta;
        this.ctx = ctx;
        this.in = in;
        this.bufferPool = pool;
        // The buffer is taken from the pool here and returned only in readLoop's finally block, so
        // readLoop must run for it to go back.
        this.buf = pool.acquire();
    }

    public void readLoop(BooleanSupplier isActive) throws Exception {
        final byte[] tmp = new byte[4096];
        final PackNumberStreamParser parser = new PackNumberStreamParser();
        int read;
        boolean headerReady = false;
        long payloadSize = 0;
        try {
            // isActive is checked only between reads, so it cannot end a read that is blocked; end
            // of stream (-1) also ends the loop.
            while (isActive.getAsBoolean() && (read = in.read(tmp)) >= 0) {
                buf.write(tmp, 0, read);
                // iterate until we have either no header yet, or a full payload
                while (true) {
                    if (!headerReady) {
                        // read header bytes while available
                        while (buf.getSizeForRead() > 0) {
                            int b = buf.readUByte();
                            if (parser.nextByte(b)) {
                                headerReady = true;
                                payloadSize = parser.getPayloadSize();
                                // The bound keeps the int casts used to size and read the frame
                                // exact.
                                if (payloadSize < 0 || payloadSize > Integer.MAX_VALUE - 8) {
                                    throw new IOException("Invalid frame payload size: " + payloadSize);
                                }
                                break;
                            }
                        }
                        if (!headerReady) break; // need more bytes
                    }
                    // we have header; check if payload complete
                    if (buf.getSizeForRead() < payloadSize) break;

                    // extract payload
                    byte[] frame = new byte[(int) payloadSize];
                    buf.read(frame, 0, (int) payloadSize);

                    // A separate DataInOut holds exactly one frame, so the decoder cannot read
                    // into the next frame still in buf; a zero payload size still delivers an
                    // empty frame.
                    DataInOut frameIn = new DataInOut(frame.length);
                    frameIn.write(frame, 0, frame.length);

                    Log.debug("ConnectionReader: frame received", "payloadSize", payloadSize);

                    localApiMeta.makeLocal(ctx, frameIn);

                    // reset for next frame
                    parser.reset();
                    headerReady = false;
                    payloadSize = 0;
                }
                // compact buffer to reclaim space after consuming complete frames
                buf.compact();
            }
        } finally {
            bufferPool.release(buf);
        }
    }
}
