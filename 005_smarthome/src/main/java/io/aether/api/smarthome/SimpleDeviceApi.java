/*
 * Carries requestRecords calls, each with one short count, between peers over a FastFutureContext.
 * META.makeLocal loops over incoming commands. Ids 0 and 1 settle pending futures by request id.
 * Id 3 reads a two-byte count and calls requestRecords on the local implementation, between the
 * context's before and after hooks. META.makeRemote returns a proxy that writes command byte 3 and
 * then the count, and hands the bytes to the context for sending.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.Command;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;

public interface SimpleDeviceApi {

    FastMetaApi<SimpleDeviceApi, SimpleDeviceApiRemote> META = new FastMetaApi<SimpleDeviceApi, SimpleDeviceApiRemote>() {
        @Override
        public void makeLocal(FastFutureContext context, DataIn in, SimpleDeviceApi localApi) {
            // Commands follow one another in the same buffer. An unknown id throws and stops
            // processing of the rest.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {

                    case 0:
                    {
                        // Replies find their pending future by request id, and an unmatched id is
                        // ignored.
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
                        // The count is a fixed two-byte short, not a packed number, and any value
                        // from -32768 to 32767 is passed on without a range check.
                        short count = in.readShort();
                        String[] names = {"count"};
                        Object[] values = {count};
                        context.invokeLocalMethodBefore("requestRecords", names, values);
                        localApi.requestRecords(count);
                        context.invokeLocalMethodAfter("requestRecords", null, names, values);
                        break;
                    }

                    default:
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public SimpleDeviceApiRemote makeRemote(FastFutureContext context) {
            return new SimpleDeviceApiRemote() {

                public void flush(AFuture sendFuture) {
                    context.flush(sendFuture);
                }

                public FastFutureContext getFastMetaContext() {
                    return context;
                }

                @Override
                @Command(3)
                public void requestRecords(short count) {
                    // Each call produces a three-byte frame: the id byte 3, then the short written
                    // by writeShort.
                    DataInOut out = new DataInOut();
                    out.writeByte(3);

                    String[] names = {"count"};
                    Object[] values = {count};
                    // The hook is called before the count is written and sent.
                    context.invokeRemoteMethodAfter("requestRecords", null, names, values);

                    out.writeShort(count);
                    context.sendToRemote(out.toArray());
                }
            };
        }
    };

    @Command(3)
    void requestRecords(short count);
}
