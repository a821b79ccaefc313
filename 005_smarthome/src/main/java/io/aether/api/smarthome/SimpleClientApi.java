/*
 * Encodes and decodes one-way status messages that carry an array of Record values over a
 * FastFutureContext. META.makeLocal reads a byte stream of commands and dispatches each one. Ids 0
 * and 1 settle pending futures by request id. Id 3 decodes a Record array and calls receiveStatus
 * on the local implementation, between the context's before and after hooks. META.makeRemote
 * returns a proxy whose receiveStatus writes the same id-3 frame, so both sides depend on this
 * byte layout.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.Command;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;

import java.util.ArrayList;
import java.util.List;

public interface SimpleClientApi {

    /**
     * A stateless codec: every call takes its context as an argument, so this one constant can
     * serve any number of connections.
     */
    FastMetaApi<SimpleClientApi, SimpleClientApiRemote> META = new FastMetaApi<SimpleClientApi, SimpleClientApiRemote>() {
        @Override
        public void makeLocal(FastFutureContext context, DataIn in, SimpleClientApi localApi) {
            // One buffer may hold several commands. Each pass reads one command id and its
            // payload, and an unknown id ends the whole buffer with an exception.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {

                    case 0:
                    {
                        // Ids 0 and 1 are replies to earlier requests. The request id selects the
                        // pending future, and a reply whose id has no pending entry is skipped
                        // instead of failing.
                        Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec rec = context.getFuture(requestId);
                        if (rec != null) {
                            rec.onDone(in);
                        }
                        break;
                    }
                    case 1:
                    {
                        Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec rec = context.getFuture(requestId);
                        if (rec != null) {
                            rec.onError(in);
                        }
                        break;
                    }

                    case 3:
                    {
                        // The element count comes first, as a packed number. A count of 2 leads to
                        // two Record.META.deserialize calls and a two-element array, while a
                        // negative count is rejected before the list is built.
                        int arraylen = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        if (arraylen < 0) {
                            throw new IllegalArgumentException("Invalid array length: " + arraylen);
                        }
                        List<Record> items = new ArrayList<>();
                        for (int i = 0; i < arraylen; i++) {
                            items.add((Record) Record.META.deserialize(context, in));
                        }
                        Record[] value = items.toArray(new Record[0]);
                        String[] names = {"value"};
                        Object[] values = {value};
                        // Both hooks get the same names and values arrays, so observers see the
                        // decoded argument around the local call.
                        context.invokeLocalMethodBefore("receiveStatus", names, values);
                        localApi.receiveStatus(value);
                        context.invokeLocalMethodAfter("receiveStatus", null, names, values);
                        break;
                    }

                    default:
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public SimpleClientApiRemote makeRemote(FastFutureContext context) {
            return new SimpleClientApiRemote() {

                public void flush(AFuture sendFuture) {
                    context.flush(sendFuture);
                }

                public FastFutureContext getFastMetaContext() {
                    return context;
                }

                @Override
                @Command(3)
                public void receiveStatus(Record[] value) {
                    // The frame mirrors case 3 of makeLocal: command byte 3, the packed element
                    // count, then each Record as written by Record.META.
                    DataInOut out = new DataInOut();
                    out.writeByte(3);

                    String[] names = {"value"};
                    Object[] values = {value};
                    // The hook runs here, before any payload is written or sent.
                    context.invokeRemoteMethodAfter("receiveStatus", null, names, values);

                    SerializerPackNumber.INSTANCE.put(out, value.length);
                    for (Record val : value) {
                        Record.META.serialize(context, val, out);
                    }
                    context.sendToRemote(out.toArray());
                }
            };
        }
    };

    @Command(3)
    void receiveStatus(Record[] value);
}
