/*
 * Wraps one byte array of converted command data for the client interface, so a batch of calls can
 * travel as a single value. The constructors produce it by running calls against a proxy or future
 * proxy on a context, collecting the context's outgoing bytes and passing them through a
 * BytesConverter. accept reverses this: it converts the stored bytes and feeds them to makeLocal,
 * which dispatches each command to a local object. META writes and reads the array with the
 * library's byte-array type.
 */
package io.aether.api.smarthome;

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

//--------------------------------------------------------------------------------------------------
public class SmartHomeClientStream implements ToString {
//--------------------------------------------------------------------------------------------------
    public static final FastMetaType<SmartHomeClientStream> META = new FastMetaType<SmartHomeClientStream>() {
    //--------------------------------------------------------------------------------------------------
        @Override
        public void serialize(FastFutureContext ctx, SmartHomeClientStream obj, DataOut out) {
            // Only the converted bytes are written; the converter is not, so the reader must
            // already know which converter to apply in accept.
            FastMeta.META_ARRAY_BYTE.serialize(ctx, obj.data, out);
        }
        @Override
        public SmartHomeClientStream deserialize(FastFutureContext ctx, DataIn in) {
            return new SmartHomeClientStream((byte[]) FastMeta.META_ARRAY_BYTE.deserialize(ctx, in));
        }
    };
    /**
     * Constructors store the array reference as given, and the field is public, so the holder and
     * the caller share the same array.
     */
    public final byte[] data;
    //--------------------------------------------------------------------------------------------------
    public SmartHomeClientStream(byte[] data) { this.data = data; }
    //--------------------------------------------------------------------------------------------------
    @Override public String toString() { return toString2(); }
    //--------------------------------------------------------------------------------------------------
    public void toString(AString sb) {
        sb.add("SmartHomeClientStream(");
        // Writes the length before the contents, e.g. a three-byte array starts with "data[3]:".
        sb.add("data[").add(data.length).add("]:").add(data);
        sb.add(')');
    }
    //--------------------------------------------------------------------------------------------------
    public void accept(FastFutureContext context, BytesConverter provider, SmartHomeClientApi localApi) {
        // makeLocal treats the converter's output as a raw run of commands that begins with a
        // command id, so the converter must undo whatever was applied when the stream was built.
        byte[] decryptedData = provider.apply(this.data);
        SmartHomeClientApi.META.makeLocal(context, new DataInOutStatic(decryptedData), localApi);
    }
    public void accept(FastApiContextLocal<? extends SmartHomeClientApi> context, BytesConverter provider) {
        // Dispatches to the object the context carries as its local side.
        accept(context, provider, (SmartHomeClientApi) context.localApi);
    }
    public void accept(BytesConverter provider, SmartHomeClientApi localApi) {
        // localApi must also implement FastFutureContextGetter, or this cast throws
        // ClassCastException.
        accept(((FastFutureContextGetter) localApi).getFastFutureContext(), provider, localApi);
    }
    //--------------------------------------------------------------------------------------------------
    public SmartHomeClientStream(FastFutureContext context, BytesConverter provider, RemoteApiFuture<SmartHomeClientApiRemote> remote, AFuture sendFuture) {
        // The queued calls run first, so that remoteDataToArray on the next line has their bytes
        // to collect.
        remote.executeAll(context, sendFuture);
        this.data = provider.apply(context.remoteDataToArray());
    }
    public SmartHomeClientStream(FastFutureContext context, BytesConverter provider, AConsumer<SmartHomeClientApiRemote> remote) {
        // The proxy writes through context.sendToRemote, so every call the consumer makes on it
        // ends up in the data that the next lines collect and convert.
        SmartHomeClientApiRemote api = SmartHomeClientApi.META.makeRemote(context);
        remote.accept(api);
        this.data = provider.apply(context.remoteDataToArray());
    }
    /**
     * Converts bytes the caller has already encoded, without going through any proxy.
     */
    public SmartHomeClientStream(BytesConverter provider, byte[] remoteData) {
        this.data = provider.apply(remoteData);
    }

    public SmartHomeClientStream(FastFutureContextGetter context, BytesConverter provider, AConsumer<SmartHomeClientApiRemote> remote) {
        // Unwraps the context and reuses the consumer-based constructor.
        this(context.getFastFutureContext(), provider, remote);
    }
}
