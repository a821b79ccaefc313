/*
 * Defines a one-call interface and the codec that carries it over a FastFutureContext. makeLocal
 * reads a buffer of back-to-back commands, each starting with a one-byte id. Ids 0 and 1 complete
 * or fail a pending future that this side registered in the shared context under a request id. Id
 * 3 decodes its arguments and calls deviceStateUpdated on the local object, between the context's
 * before and after hooks. makeRemote returns a proxy that encodes the same call as id 3 plus its
 * arguments and hands the bytes to context.sendToRemote.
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

//--------------------------------------------------------------------------------------------------
public interface SmartHomeClientApi {
//--------------------------------------------------------------------------------------------------
    public static final FastMetaApi<SmartHomeClientApi, SmartHomeClientApiRemote> META = new FastMetaApi<SmartHomeClientApi, SmartHomeClientApiRemote>() {
    //--------------------------------------------------------------------------------------------------
        @Override
        public void makeLocal(FastFutureContext context, DataIn in, SmartHomeClientApi localApi) { // Remote to local
            // Commands carry no length prefix, so each case must consume exactly its own bytes, or
            // the next command id is read from the wrong place.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    // This is a reply to a call this side made earlier, and the record registered
                    // for that request id decodes its own result from the stream. A request id
                    // with no record is skipped.
                    case 0: { // onDone
                        Integer requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if(futureRec!=null)futureRec.onDone(in);
                        break;
                    }
                    case 1: { // onError
                        Integer requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if(futureRec!=null)futureRec.onError(in);
                        break;
                    }
                                                        // No request id is read because the method returns
                                                        // void and the sender waits for no reply. The fields
                                                        // are read in the order the proxy writes them: the
                                                        // int first, then the DeviceStateData.
                                                        case 3: { // void deviceStateUpdated(int localDeviceId, DeviceStateData state)
                        int localDeviceId = in.readInt();
                        DeviceStateData state = (DeviceStateData) DeviceStateData.META.deserialize(context, in);
                        String[] argsNames = new String[]{"localDeviceId", "state"};
                        Object[] argsValues = new Object[]{localDeviceId, state};
                        // The hooks get names and values by position, so the two arrays must stay
                        // the same length and order.
                        context.invokeLocalMethodBefore("deviceStateUpdated", argsNames, argsValues);
                        localApi.deviceStateUpdated(localDeviceId, state);
                        context.invokeLocalMethodAfter("deviceStateUpdated", null, argsNames, argsValues);
                        break;
                    }
                    // An unknown id stops decoding the rest of the buffer, because the layout of
                    // the bytes that follow can't be known.
                    default:
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }
        @Override
        public SmartHomeClientApiRemote makeRemote(FastFutureContext context) { // Local to remote
            // The proxy keeps no state of its own besides the context. Each method builds a fresh
            // buffer and sends it at once.
            return new SmartHomeClientApiRemote() {
                @Override public void flush(AFuture sendFuture) { context.flush(sendFuture); }
                @Override public FastFutureContext getFastMetaContext() { return context; }
                // 3
                @Command(3) @Override public void deviceStateUpdated(int localDeviceId, DeviceStateData state) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(3);
                    String[] argsNames = new String[]{"localDeviceId", "state"};
                    Object[] argsValues = new Object[]{localDeviceId, state};
                    // The after-hook gets null as its result because the call returns nothing.
                    context.invokeRemoteMethodAfter("deviceStateUpdated", null, argsNames, argsValues);
                    // The write order here must match case 3 of makeLocal: the int first, then the
                    // state.
                    dataOut.writeInt(localDeviceId);
                    DeviceStateData.META.serialize(context, state, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }
            };
        }
    };
    //--------------------------------------------------------------------------------------------------
            @Command(3) void deviceStateUpdated(int localDeviceId, DeviceStateData state);
}
