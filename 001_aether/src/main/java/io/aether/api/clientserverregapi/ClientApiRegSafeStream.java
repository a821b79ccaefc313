/*
 * Carries one block of bytes that holds a batch of `ClientApiRegSafe` traffic after it has passed
 * through a `BytesConverter`. On the sending side, a constructor lets the caller record calls on a
 * remote proxy bound to a context. It then pulls the encoded bytes with `remoteDataToArray` and
 * stores the converted result. On the receiving side, `accept` converts the stored bytes and feeds
 * them to `ClientApiRegSafe.META.makeLocal`, which resolves futures in the given context. `META`
 * moves the stored bytes over the wire unchanged.
 */
package io.aether.api.clientserverregapi;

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

public class ClientApiRegSafeStream implements ToString {
    /**
     * Deserialization wraps the raw bytes without applying any converter; conversion only happens
     * later, in `accept`.
     */
    public static final FastMetaType<ClientApiRegSafeStream> META = new FastMetaType<ClientApiRegSafeStream>() {
        @Override
        public void serialize(FastFutureContext ctx, ClientApiRegSafeStream obj, DataOut out) {
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public ClientApiRegSafeStream deserialize(FastFutureContext ctx, DataIn in) {
            return new ClientApiRegSafeStream(FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));
        }
    };
    /**
     * Holds the converted bytes when built from remote calls. The public array constructor stores
     * the reference it was given as-is.
     */
    public final byte[] data;

    public ClientApiRegSafeStream(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public void toString(AString sb) {
        sb.add("ClientApiRegSafeStream(");
        // Prints the length first and then the bytes, for example `data[3]:` followed by the three
        // bytes.
        sb.add("data[").add(data.length).add("]:").add(data);
        sb.add(')');
    }

    public void accept(FastFutureContext context, BytesConverter provider, ClientApiRegSafe localApi) {
        // Conversion must come before decoding, because `makeLocal` expects plain command bytes
        // starting with a command ID.
        byte[] decryptedData = provider.apply(data);
        ClientApiRegSafe.META.makeLocal(context, new DataInOutStatic(decryptedData), localApi);
    }

    public void accept(FastApiContextLocal<? extends ClientApiRegSafe> context, BytesConverter provider) {
        // Uses the local API carried by the context itself, so the context and its API cannot
        // mismatch.
        accept(context, provider, context.localApi);
    }

    public void accept(BytesConverter provider, ClientApiRegSafe localApi) {
        // `localApi` must also implement `FastFutureContextGetter`; otherwise the cast throws
        // `ClassCastException` before any bytes are read.
        accept(((FastFutureContextGetter) localApi).getFastFutureContext(), provider, localApi);
    }

    public ClientApiRegSafeStream(FastFutureContext context, BytesConverter provider, RemoteApiFuture<ClientApiRegSafeRemote> remote, AFuture sendFuture) {
        // `executeAll` must write the pending calls into the context before `remoteDataToArray`
        // collects them; reversing the two lines would capture an empty or stale buffer.
        remote.executeAll(context, sendFuture);
        data = provider.apply(context.remoteDataToArray());
    }

    public ClientApiRegSafeStream(FastFutureContext context, BytesConverter provider, AConsumer<ClientApiRegSafeRemote> remote) {
        // The proxy is built on the same context whose buffer is read below, so every call the
        // consumer makes ends up in `data`.
        ClientApiRegSafeRemote api = ClientApiRegSafe.META.makeRemote(context);
        remote.accept(api);
        data = provider.apply(context.remoteDataToArray());
    }

    public ClientApiRegSafeStream(BytesConverter provider, byte[] remoteData) {
        // For bytes already encoded elsewhere; only the converter is applied, and no context is
        // involved.
        data = provider.apply(remoteData);
    }

    public ClientApiRegSafeStream(FastFutureContextGetter context, BytesConverter provider, AConsumer<ClientApiRegSafeRemote> remote) {
        this(context.getFastFutureContext(), provider, remote);
    }
}
