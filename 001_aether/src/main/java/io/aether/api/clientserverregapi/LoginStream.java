/*
 * Holds a batch of AuthorizedApi calls as a byte array that has gone through a BytesConverter. The
 * sending constructors record calls through a context, or take ready bytes, and apply the provider
 * before storing the result. accept applies a provider to data and hands the output to
 * AuthorizedApi.META.makeLocal, which dispatches the calls to a local AuthorizedApi. Serialization
 * through META copies only the stored array and skips the provider.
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

public class LoginStream implements ToString {
    public static final FastMetaType<LoginStream> META = new FastMetaType<LoginStream>() {
        @Override
        public void serialize(FastFutureContext ctx, LoginStream obj, DataOut out) {
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }

        @Override
        public LoginStream deserialize(FastFutureContext ctx, DataIn in) {
            // No provider is applied at this point. The converted form read from the stream is
            // kept until accept converts it again.
            return new LoginStream(FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));
        }
    };
    public final byte[] data;

    public LoginStream(byte[] data) {
        this.data = data;
    }

    @Override
    public void toString(AString sb) {
        sb.add("LoginStream(");
        sb.add("data").add('[').add(data.length).add(']').add(':').add(data);
        sb.add(')');
    }

    public void accept(
            final FastFutureContext context,
            final BytesConverter provider,
            final AuthorizedApi localApi) {
        // Parsing uses provider.apply(data), so the stored array is never parsed as it stands.
        // Each call of accept wraps a new reader.
        AuthorizedApi.META.makeLocal(context,
                new DataInOutStatic(provider.apply(data)),
                localApi
        );
    }

    public void accept(final FastApiContextLocal<? extends AuthorizedApi> context,
                       final BytesConverter provider) {
        accept(context, provider, context.localApi);
    }

    public void accept(final BytesConverter provider,
                       final AuthorizedApi localApi) {
        // The local API has to implement FastFutureContextGetter as well; if it does not, the cast
        // throws ClassCastException.
        accept(((FastFutureContextGetter) localApi).getFastFutureContext(), provider, localApi);
    }

    public LoginStream(
            final FastFutureContext context,
            final BytesConverter provider,
            final RemoteApiFuture<AuthorizedApiRemote> remote,
            final AFuture sendFuture) {
        // sendFuture is passed to executeAll. The context is read only afterwards, so that the
        // executed calls are included in data.
        remote.executeAll(context, sendFuture);
        this.data = provider.apply(context.remoteDataToArray());
    }

    public LoginStream(
            final FastFutureContext context,
            final BytesConverter provider,
            final AConsumer<AuthorizedApiRemote> remote
    ) {
        // The proxy made here is bound to context, and the consumer's calls on it are what
        // remoteDataToArray later returns.
        final AuthorizedApiRemote api = AuthorizedApi.META.makeRemote(
                context
        );
        remote.accept(api);
        this.data = provider.apply(context.remoteDataToArray());
    }

    public LoginStream(
            final BytesConverter provider,
            final byte[] remoteData
    ) {
        // Unlike the single-array constructor, this one applies the provider to the given bytes
        // before storing them.
        this.data = provider.apply(remoteData);
    }

    public LoginStream(
            final FastFutureContextGetter context,
            final BytesConverter provider,
            final AConsumer<AuthorizedApiRemote> remote
    ) {
        this(context.getFastFutureContext(), provider, remote);
    }
}
