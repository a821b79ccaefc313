/*
 * Passes each chunk from a single read of the stream to the local API decoder as its own frame,
 * with no length header. Message boundaries therefore depend on a stream that never returns bytes
 * from two datagrams in one read, like UdpTransport's DatagramInputStream.
 */
package io.aether.net.virtual;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.BufferPool;
import io.aether.utils.dataio.DataInOut;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

public class ConnectionReaderUdp<LT> {
    private final FastMetaApi<LT, ?> localApiMeta;
    private final MetaContext ctx;
    private final InputStream in;

    public ConnectionReaderUdp(FastMetaApi<LT, ?> localApiMeta, MetaContext ctx, InputStream in, BufferPool pool) {
        this.localApiMeta = localApiMeta;
        this.ctx = ctx;
        this.in = in;
    }

    public void readLoop(BooleanSupplier isActive) throws Exception {
        final byte[] tmp = new byte[65536];
        int read;
        while (isActive.getAsBoolean() && (read = in.read(tmp)) >= 0) {
            // A read that returns zero bytes still produces an empty frame.
            DataInOut frameIn = new DataInOut(read);
            frameIn.write(tmp, 0, read);

            Log.debug("ConnectionReaderUdp: datagram received", "payloadSize", read);

            localApiMeta.makeLocal(ctx, frameIn);
        }
    }
}
