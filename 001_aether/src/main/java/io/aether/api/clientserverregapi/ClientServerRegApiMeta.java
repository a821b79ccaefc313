/*
 * Serializer for arrays of `ServerDescriptor`. It writes the element count with
 * `SerializerPackNumber` and then each element through `ServerDescriptor.META`. Deserialization
 * reads the count back, checks it, and rebuilds the elements in the same order.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.ServerDescriptor;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.List;

public final class ClientServerRegApiMeta {
    public static final FastMetaType<ServerDescriptor[]> META_ARRAY_ServerDescriptor = new FastMetaType<ServerDescriptor[]>() {
        @Override
        public void serialize(FastFutureContext serializeContext, ServerDescriptor[] obj, DataOut out) {
            // The count must precede the elements so the reader knows how many `ServerDescriptor`
            // records to decode.
            SerializerPackNumber.INSTANCE.put(out, obj.length);
            for (ServerDescriptor el : obj) {
                ServerDescriptor.META.serialize(serializeContext, el, out);
            }
        }

        @Override
        public ServerDescriptor[] deserialize(FastFutureContext serializeContext, DataIn in) {
            long rawLen = DeserializerPackNumber.INSTANCE.put(in).longValue();
            // The packed number is read as a long, so it is checked before narrowing. A count of
            // 2147483648 would otherwise wrap to a negative int.
            if (rawLen < 0 || rawLen > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid array length: " + rawLen);
            }
            int len = (int) rawLen;
            // The list is not pre-sized from `len`, so a large declared count does not allocate
            // its full size before any element has been read.
            List<ServerDescriptor> list = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                list.add(ServerDescriptor.META.deserialize(serializeContext, in));
            }
            // Passing a zero-length array lets `toArray` allocate one of exactly the list's size.
            return list.toArray(new ServerDescriptor[0]);
        }
    };
}
