/*
 * Carries a batch of ClientApiSafe calls as bytes that pass through a BytesConverter on the way in
 * and on the way out. Building from calls works in three steps: a proxy or a RemoteApiFuture
 * writes into the context, the context's bytes are taken, and the provider transforms them into
 * data. accept reverses the path: the provider is applied to data, and
 * ClientApiSafe.META.makeLocal parses the result against a local API. META moves only the stored,
 * already converted array.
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

public class LoginClientStream implements ToString {
    /**
     * deserialize uses the single-array constructor, so bytes read here are stored without
     * applying any provider. The provider step happens later, in accept.
     */
    public static final FastMetaType<LoginClientStream> META = new FastMetaType<LoginClientStream>() {
        @Override
        public void serialize(FastFutureContext ctx, LoginClientStream obj, DataOut out) {
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public LoginClientStream deserialize(FastFutureContext ctx, DataIn in) {
            return new LoginClientStream(FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));
        }
    };
    /**
     * Holds bytes after a provider has been applied, except when the plain array constructor is
     * used, which stores its argument unchanged.
     */
    public final byte[] data;

    public LoginClientStream(byte[] data) {
        this.data = data;
    }

    @Override
    public void toString(AString sb) {
        sb.add("LoginClientStream(");
        sb.add("data").add('[').add(data.length).add(']').add(':').add(data);
        sb.add(')');
    }

    public void accept(
            final FastFutureContext context,
            final BytesConverter provider,
            final ClientApiSafe localApi) {
        // The provider's output, not data itself, is what makeLocal parses. A provider that does
        // not match the one used when building the data leaves makeLocal with unreadable commands.
        ClientApiSafe.META.makeLocal(context,
                new DataInOutStatic(provider.apply(data)),
                localApi
        );
    }

    public void accept(final FastApiContextLocal<? extends ClientApiSafe> context,
                       final BytesConverter provider) {
        accept(context, provider, context.localApi);
    }

    public void accept(final BytesConverter provider,
                       final ClientApiSafe localApi) {
        // Throws ClassCastException unless localApi also implements FastFutureContextGetter.
        accept(((FastFutureContextGetter) localApi).getFastFutureContext(), provider, localApi);
    }

    public LoginClientStream(
            final FastFutureContext context,
            final BytesConverter provider,
            final RemoteApiFuture<ClientApiSafeRemote> remote,
            final AFuture sendFuture) {
        // The calls must be executed into context before its bytes are read, and the provider is
        // applied to the collected array as a whole.
        remote.executeAll(context, sendFuture);
        this.data = provider.apply(context.remoteDataToArray());
    }

    public LoginClientStream(
            final FastFutureContext context,
            final BytesConverter provider,
            final AConsumer<ClientApiSafeRemote> remote
    ) {
        // The proxy writes into context as the consumer uses it. Collection therefore waits until
        // remote.accept returns.
        final ClientApiSafeRemote api = ClientApiSafe.META.makeRemote(
                context
        );
        remote.accept(api);
        this.data = provider.apply(context.remoteDataToArray());
    }

    /**
     * Lets bytes recorded elsewhere go through the same provider step as bytes recorded through a
     * context.
     */
    public LoginClientStream(
            final BytesConverter provider,
            final byte[] remoteData
    ) {
        this.data = provider.apply(remoteData);
    }

    public LoginClientStream(
            final FastFutureContextGetter context,
            final BytesConverter provider,
            final AConsumer<ClientApiSafeRemote> remote
    ) {
        this(context.getFastFutureContext(), provider, remote);
    }
}
