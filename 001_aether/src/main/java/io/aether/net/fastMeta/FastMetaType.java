package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.dataio.DataOut;

/**
 * A codec of T. Codecs of the current generation override the MetaContext pair, those of the old
 * generation the FastFutureContext pair; each pair delegates to the other, so one codec serves
 * either kind of context. A codec must override one of the two pairs.
 */
public interface FastMetaType<T> {

    default void serialize(MetaContext ctx, T obj, DataOut out) {
        serialize(ctx instanceof FastFutureContext f ? f : FastFutureContext.STUB, obj, out);
    }

    default T deserialize(MetaContext ctx, DataIn in) {
        return deserialize(ctx instanceof FastFutureContext f ? f : FastFutureContext.STUB, in);
    }

    default void serialize(FastFutureContext ctx, T obj, DataOut out) {
        serialize((MetaContext) ctx, obj, out);
    }

    default T deserialize(FastFutureContext ctx, DataIn in) {
        return deserialize((MetaContext) ctx, in);
    }

    /**
     * Serializes the value alone, with no context.
     */
    default byte[] serialize(T obj) {
        DataInOut out = new DataInOut();
        serialize(MetaContext.STUB, obj, out);
        return out.toArray();
    }

    default T deserialize(byte[] data) {
        return deserialize(MetaContext.STUB, new DataInOutStatic(data));
    }
}
