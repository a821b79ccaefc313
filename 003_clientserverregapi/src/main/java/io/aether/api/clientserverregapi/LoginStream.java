/*
 * Holds AuthorizedApi command bytes after they have passed through a BytesConverter; LoginApi
 * carries it as the data argument of both login calls. Construction records calls on an
 * AuthorizedApi proxy, takes the buffered bytes from the context and converts them. accept runs a
 * converter over the stored bytes and feeds the result to AuthorizedApi.META, which dispatches
 * each command to a local implementation. Sender and receiver need converters that reverse each
 * other.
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

// Converted byte stream carrying AuthorizedApi commands
@SuppressWarnings({"unused", "rawtypes", "unchecked"})
public class LoginStream implements ToString {
    // The wire form is just the converted byte array, which is what LoginApi writes after the
    // UUID.
    public static final FastMetaType<LoginStream> META = new FastMetaType<LoginStream>() {
        @Override
        public void serialize(FastFutureContext context, LoginStream object, DataOut out) {
            FastMeta.META_ARRAY_BYTE.serialize(context, object.data, out);
        }

        @Override
        public LoginStream deserialize(FastFutureContext context, DataIn in) {
            return new LoginStream((byte[]) FastMeta.META_ARRAY_BYTE.deserialize(context, in));
        }
    };
    final public byte[] data;

    // The array is kept as given and must already be converted; nothing is applied here.
    public LoginStream(byte[] data) {
        this.data = data;
    }

    @Override
    public void toString(AString sb) {
        sb.add("LoginStream(");
        // Writes the length before the bytes; data must be non-null or this throws.
        sb.add("data[").add(data.length).add("]:").add(data);
        sb.add(')');
    }

    public void accept(final FastFutureContext context, BytesConverter provider, AuthorizedApi localApi) {
        // The conversion happens at accept time, so the same object can be accepted with whatever
        // converter the receiver holds.
        byte[] decryptedData = provider.apply(data);
        AuthorizedApi.META.makeLocal(context, new DataInOutStatic(decryptedData), localApi);
    }

    public void accept(FastApiContextLocal<? extends AuthorizedApi> context, BytesConverter provider) {
        // The context object supplies both the FastFutureContext and the receiving localApi.
        accept(context, provider, context.localApi);
    }

    public void accept(BytesConverter provider, AuthorizedApi localApi) {
        // This overload works only when localApi also implements FastFutureContextGetter;
        // otherwise the cast throws.
        accept(((FastFutureContextGetter) localApi).getFastFutureContext(), provider, localApi);
    }
    // Remote constructors

    public LoginStream(final FastFutureContext context, BytesConverter provider, RemoteApiFuture<AuthorizedApiRemote> remote, AFuture sendFuture) {
        // executeAll writes the queued calls into the context before its bytes are read and
        // converted; reversing these steps would capture an empty or stale buffer.
        remote.executeAll(context, sendFuture);
        data = provider.apply(context.remoteDataToArray());
    }

    public LoginStream(final FastFutureContext context, BytesConverter provider, AConsumer<AuthorizedApiRemote> remote) {
        // The consumer's calls are encoded straight into the context, so they must all be made
        // before remoteDataToArray runs.
        final AuthorizedApiRemote api = (AuthorizedApiRemote) AuthorizedApi.META.makeRemote(context);
        remote.accept(api);
        data = provider.apply(context.remoteDataToArray());
    }

    public LoginStream(BytesConverter provider, byte[] remoteData) {
        // Converts bytes produced elsewhere, with no proxy recording.
        data = provider.apply(remoteData);
    }

 public LoginStream(FastFutureContextGetter context, BytesConverter provider, AConsumer<AuthorizedApiRemote> remote) {
        this(context.getFastFutureContext(), provider, remote);
    }
}
