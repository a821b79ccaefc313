package io.aether.net.fastMeta;

import io.aether.utils.RU;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOutStatic;

/**
 * Turns incoming commands into calls on a local API (makeLocal) and builds the remote proxy that
 * writes them (makeRemote). APIs of the current generation override the MetaContext forms and take
 * the local API from the context; those of the old generation override the FastFutureContext forms.
 * Each form delegates to the other, so one API object serves either kind of context.
 */
public interface FastMetaApi<LT, RT extends RemoteApi> {

    default void makeLocal(MetaContext ctx, DataIn in) {
        makeLocal((FastFutureContext) ctx, in, RU.<LT>cast(ctx.getLocalApi()));
    }

    /**
     * A current-generation API reads the local API from the context, so the one handed in stands
     * there for this call; the context's own is put back afterwards unless the call switched it.
     */
    default void makeLocal(FastFutureContext ctx, DataIn in, LT localApi) {
        if (!(ctx instanceof MetaContextBase base)) {
            makeLocal((MetaContext) ctx, in);
            return;
        }
        Object contextApi = base.localApi;
        base.localApi = localApi;
        try {
            makeLocal((MetaContext) ctx, in);
        } finally {
            if (base.localApi == localApi) base.localApi = contextApi;
        }
    }

    default void makeLocal(FastFutureContext ctx, byte[] data, LT localApi) {
        makeLocal(ctx, new DataInOutStatic(data), localApi);
    }

    default RT makeRemote(MetaContext ctx) {
        return makeRemote((FastFutureContext) ctx);
    }

    default RT makeRemote(FastFutureContext ctx) {
        return makeRemote((MetaContext) ctx);
    }

    /**
     * Whether commandId is one of this API's commands.
     */
    default boolean isValidCommand(int commandId) {
        return false;
    }
}
