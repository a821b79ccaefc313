/*
 * Holds ClientApiSafe command bytes after they have passed through a BytesConverter, ready to
 * travel as one byte-array value. The constructors that take a context record calls made on a
 * ClientApiSafe proxy, take the buffered bytes and apply the converter. accept applies a converter
 * to the stored bytes and replays the commands against a local ClientApiSafe. The converter given
 * to accept has to reverse the one used at construction, or the commands cannot be decoded.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.clientserverapi.ClientApiSafe;
import io.aether.api.clientserverapi.ClientApiSafeRemote;
import io.aether.net.fastMeta.BytesConverter;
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

// Converted byte stream carrying ClientApiSafe commands
@SuppressWarnings({"unused", "rawtypes", "unchecked"})
public class LoginClientStream implements ToString {
    // Only the already converted bytes are serialized; the converter never appears on the wire.
    public static final FastMetaType<LoginClientStream> META = new FastMetaType<LoginClientStream>() {
        @Override
        public void serialize(FastFutureContext context, LoginClientStream object, DataOut out) {
            FastMeta.META_ARRAY_BYTE.serialize(context, object.data, out);
        }

        @Override
        public LoginClientStream deserialize(FastFutureContext context, DataIn in) {
            return new LoginClientStream((byte[]) FastMeta.META_ARRAY_BYTE.deserialize(context, in));
        }
    };
    final public byte[] data;

    // Stores the bytes as given, so they must already be in converted form; the other constructors
    // apply the converter themselves.
    public LoginClientStream(byte[] data) {
        this.data = data;
    }

    @Override
    public void toString(AString sb) {
        sb.add("LoginClientStream(");
        // Writes the length before the bytes; data must be non-null or this throws.
        sb.add("data[").add(data.length).add("]:").add(data);
        sb.add(')');
    }

    public void accept(final FastFutureContext context, BytesConverter provider, ClientApiSafe localApi) {
        // The converter runs on each accept call, and its output is decoded as a sequence of
        // commands through ClientApiSafe.META.
        byte[] decryptedData = provider.apply(data);
        ClientApiSafe.META.makeLocal(context, new DataInOutStatic(decryptedData), localApi);
    }

    public void accept(FastApiContextLocal<? extends ClientApiSafe> context, BytesConverter provider) {
        // The context serves both as the FastFutureContext and as the source of the local
        // receiver.
        accept(context, provider, context.localApi);
    }

    public void accept(BytesConverter provider, ClientApiSafe localApi) {
        // localApi must also implement FastFutureContextGetter, or this cast throws
        // ClassCastException.
        accept(((FastFutureContextGetter) localApi).getFastFutureContext(), provider, localApi);
    }
    // Remote constructors

    public LoginClientStream(final FastFutureContext context, BytesConverter provider, RemoteApiFuture<ClientApiSafeRemote> remote, AFuture sendFuture) {
        // The queued proxy calls must be written into the context first, so that remoteDataToArray
        // sees them before conversion.
        remote.executeAll(context, sendFuture);
        data = provider.apply(context.remoteDataToArray());
    }

    public LoginClientStream(final FastFutureContext context, BytesConverter provider, AConsumer<ClientApiSafeRemote> remote) {
        // Calls on the proxy land in the context's remote buffer, so the consumer must finish them
        // before the bytes are taken and converted.
        final ClientApiSafeRemote api = (ClientApiSafeRemote) ClientApiSafe.META.makeRemote(context);
        remote.accept(api);
        data = provider.apply(context.remoteDataToArray());
    }

    public LoginClientStream(BytesConverter provider, byte[] remoteData) {
        // Applies the converter to bytes that were gathered elsewhere, with no proxy involved.
        data = provider.apply(remoteData);
    }

    public LoginClientStream(FastFutureContextGetter context, BytesConverter provider, AConsumer<ClientApiSafeRemote> remote) {
        this(context.getFastFutureContext(), provider, remote);
    }
}
