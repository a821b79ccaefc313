/*
 * Packs encoded ServerApiByUidClient commands into one byte array, so a batch of calls can travel
 * as a single value. META writes and reads the whole object as one byte-array field. The remote
 * constructors let calls be made on a proxy that writes into the context's outgoing buffer, and
 * then take that buffer as the payload. Each accept overload replays the payload in order against
 * a local implementation. Unlike LoginStream and LoginClientStream, the bytes pass through no
 * converter in either direction.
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

// Byte stream carrying ServerApiByUidClient commands
@SuppressWarnings({"unused", "rawtypes", "unchecked"})
public class ClientInteractionClientStream implements ToString {
    // Serialized form is only the data array, so the two ends need no other framing to agree.
    public static final FastMetaType<ClientInteractionClientStream> META = new FastMetaType<ClientInteractionClientStream>() {
        @Override
        public void serialize(FastFutureContext context, ClientInteractionClientStream object, DataOut out) {
            FastMeta.META_ARRAY_BYTE.serialize(context, object.data, out);
        }

        @Override
        public ClientInteractionClientStream deserialize(FastFutureContext context, DataIn in) {
            return new ClientInteractionClientStream((byte[]) FastMeta.META_ARRAY_BYTE.deserialize(context, in));
        }
    };

    final public byte[] data;

    // Stores the array as given, without copying; callers pass bytes that are already encoded
    // commands.
    public ClientInteractionClientStream(byte[] data) {
        this.data = data;
    }

    @Override
    public void toString(AString sb) {
        sb.add("ClientInteractionClientStream(");
        // Writes the length before the bytes; data must be non-null or this throws.
        sb.add("data[").add(data.length).add("]:").add(data);
        sb.add(')');
    }

    public void accept(final FastFutureContext context, ServerApiByUidClient localApi) {
        // The payload is decoded as a sequence of commands through ServerApiByUidClient.META,
        // which knows only the reply ids 0 and 1.
        ServerApiByUidClient.META.makeLocal(context, new DataInOutStatic(data), localApi);
    }

    public void accept(ServerApiByUidClient localApi) {
        // localApi must also implement FastFutureContextGetter, or this cast throws
        // ClassCastException.
        accept(((FastFutureContextGetter) localApi).getFastFutureContext(), localApi);
    }

    public void accept(FastApiContextLocal<? extends ServerApiByUidClient> context) {
        // The context object itself serves as the FastFutureContext, and its localApi field is the
        // receiver.
        accept(context, context.localApi);
    }

    // Remote constructors

    public ClientInteractionClientStream(final FastFutureContext context, AConsumer<ServerApiByUidClientRemote> remote) {
        // The proxy writes every call into the context's remote buffer, and remoteDataToArray then
        // takes those bytes, so the consumer must make its calls before it returns.
        final ServerApiByUidClientRemote api = (ServerApiByUidClientRemote) ServerApiByUidClient.META.makeRemote(context);
        remote.accept(api);
        data = context.remoteDataToArray();
    }

    public ClientInteractionClientStream(final FastFutureContext context, RemoteApiFuture<ServerApiByUidClientRemote> remote, AFuture sendFuture) {
        // Calls queued on the future proxy are first written into the context, with sendFuture
        // passed along, and the resulting bytes are then captured.
        remote.executeAll(context, sendFuture);
        data = context.remoteDataToArray();
    }

    public ClientInteractionClientStream(FastFutureContextGetter context, AConsumer<ServerApiByUidClientRemote> remote) {
        this(context.getFastFutureContext(), remote);
    }

}
