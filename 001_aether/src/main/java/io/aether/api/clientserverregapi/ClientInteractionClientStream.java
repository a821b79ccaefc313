/*
 * Wraps one batch of serialized calls as a byte array and replays it. On the sending side, calls
 * made on a remote proxy, or queued in a RemoteApiFuture, are collected from the FastFutureContext
 * into data. On the receiving side, accept feeds those bytes to
 * ServerApiByUidClient.META.makeLocal, which parses them against a local ServerApiByUidClient.
 * META carries the array as a single byte-array field.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastApiContextLocal;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastFutureContextGetter;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.RemoteApiFuture;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;

public class ClientInteractionClientStream implements ToString {
    /**
     * Only the raw array is written and read, so deserialize ends at the plain array constructor
     * and no calls are rebuilt or checked at that point.
     */
    public static final FastMetaType<ClientInteractionClientStream> META = new FastMetaType<ClientInteractionClientStream>() {
        @Override
        public void serialize(FastFutureContext ctx, ClientInteractionClientStream obj, DataOut out) {
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public ClientInteractionClientStream deserialize(FastFutureContext ctx, DataIn in) {
            return new ClientInteractionClientStream(FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));
        }
    };
    public final byte[] data;

    public ClientInteractionClientStream(byte[] data) {
        this.data = data;
    }

    @Override
    public void toString(AString sb) {
        sb.add("ClientInteractionClientStream(");
        // The array length is printed before its contents; a null data throws NullPointerException
        // here.
        sb.add("data").add('[').add(data.length).add(']').add(':').add(data);
        sb.add(')');
    }

    /**
     * A new DataInOutStatic is wrapped around data on each call, and makeLocal reads command
     * frames from it until it is exhausted.
     */
    public void accept(
            final FastFutureContext context,
            final ServerApiByUidClient localApi) {
        ServerApiByUidClient.META.makeLocal(context,
                new DataInOutStatic(data),
                localApi
        );
    }

    public void accept(
            final ServerApiByUidClient localApi) {
        // localApi must also implement FastFutureContextGetter, or this cast throws
        // ClassCastException.
        accept(((FastFutureContextGetter) localApi).getFastFutureContext(), localApi);
    }

    public void accept(final FastApiContextLocal<? extends ServerApiByUidClient> context) {
        accept(context, context.localApi);
    }

    /**
     * The consumer calls methods on a proxy bound to context, and the bytes are collected only
     * after it returns. If they were collected before the consumer ran, the recorded calls would
     * be missing from data.
     */
    public ClientInteractionClientStream(
            final FastFutureContext context,
            final AConsumer<ServerApiByUidClientRemote> remote
    ) {
        final ServerApiByUidClientRemote api = ServerApiByUidClient.META.makeRemote(
                context
        );
        remote.accept(api);
        this.data = context.remoteDataToArray();
    }

    public ClientInteractionClientStream(
            final FastFutureContext context,
            final RemoteApiFuture<ServerApiByUidClientRemote> remote,
            final AFuture sendFuture) {
        // executeAll must run against the same context before remoteDataToArray, because data is
        // whatever that context holds at that moment.
        remote.executeAll(context, sendFuture);
        this.data = context.remoteDataToArray();
    }

    public ClientInteractionClientStream(
            final FastFutureContextGetter context,
            final AConsumer<ServerApiByUidClientRemote> remote
    ) {
        this(context.getFastFutureContext(), remote);
    }
}
