/*
 * Defines the commutator interface, with four calls of which three return futures, and the codec
 * that carries it over a shared FastFutureContext. Incoming bytes go through makeLocal. Each
 * command id selects a case that reads a request id where a result is owed, then reads the
 * arguments and calls the local object between the context's before and after hooks. Once the
 * returned future settles, the case answers with sendResultToRemote or sendErrorToRemote. Outgoing
 * calls go through the proxy from makeRemote: it registers a FutureRec to get a request id, writes
 * the command id, the request id and the arguments, and sends them. When the matching reply
 * arrives, cases 0 and 1 on this side look up that record and complete the caller's future. The
 * context therefore links the two directions: it holds the pending records and carries both
 * requests and replies.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.AetherException;
import io.aether.net.fastMeta.Command;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

//--------------------------------------------------------------------------------------------------
public interface SmartHomeCommutatorApi {
//--------------------------------------------------------------------------------------------------
    public static final FastMetaApi<SmartHomeCommutatorApi, SmartHomeCommutatorApiRemote> META = new FastMetaApi<SmartHomeCommutatorApi, SmartHomeCommutatorApiRemote>() {
    //--------------------------------------------------------------------------------------------------
        @Override
        public void makeLocal(FastFutureContext context, DataIn in, SmartHomeCommutatorApi localApi) { // Remote to local
            // Commands are packed back to back with no length prefix, so each case must read
            // exactly the bytes its sender wrote.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    // Ids 0 and 1 are replies to this side's own earlier calls. onDone decodes the
                    // payload with the type that the proxy chose when it registered the record,
                    // e.g. DeviceStateData for queryState.
                    case 0: { // onDone
                        Integer requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if(futureRec!=null)futureRec.onDone(in);
                        break;
                    }
                    // An error reply from makeLocal carries only the request id, so the record can
                    // report that the call failed but not why.
                    case 1: { // onError
                        Integer requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if(futureRec!=null)futureRec.onError(in);
                        break;
                    }
                    case 4: { // ARFuture<DeviceStateData> executeActorCommand(int localActorId, VariantData command)
                            // The request id comes before the arguments, mirroring the proxy's
                            // write order. It is kept so that the later, asynchronous reply can
                            // name the call it answers.
                            int requestId = in.readInt();
                        int localActorId = in.readInt();
                        VariantData command = (VariantData) VariantData.META.deserialize(context, in);
                        String[] argsNames = new String[]{"localActorId", "command"};
                        Object[] argsValues = new Object[]{localActorId, command};
                        context.invokeLocalMethodBefore("executeActorCommand", argsNames, argsValues);
                                // regLocalFuture is called only in the cases whose method returns
                                // a future; the void case 6 does not call it.
                                context.regLocalFuture();
                        // The local method may return a future that is already complete or one
                        // that completes later. Either way the reply goes out from the callbacks
                        // attached below, not from this loop.
                        ARFuture<DeviceStateData> result = localApi.executeActorCommand(localActorId, command);
                        context.invokeLocalMethodAfter("executeActorCommand", result, argsNames, argsValues);
                        // The reply is sent when the future yields a value or an error, which may be long
                        // after this loop has moved on.
                        result.to(value -> {
                                    DataInOut data = new DataInOut();
                            DeviceStateData.META.serialize(context, value, data);
                                    // The payload is one serialized DeviceStateData, which the
                                    // caller's FutureRec decodes with the same META.
                                    context.sendResultToRemote(requestId, data.toArray());
                        });
                        // The exception itself is dropped and only the request id is sent back.
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Same shape as case 4, but with a single int argument.
                    case 5: { // ARFuture<DeviceStateData> queryState(int localDeviceId)
                            int requestId = in.readInt();
                        int localDeviceId = in.readInt();
                        String[] argsNames = new String[]{"localDeviceId"};
                        Object[] argsValues = new Object[]{localDeviceId};
                        context.invokeLocalMethodBefore("queryState", argsNames, argsValues);
                                context.regLocalFuture();
                        ARFuture<DeviceStateData> result = localApi.queryState(localDeviceId);
                        context.invokeLocalMethodAfter("queryState", result, argsNames, argsValues);
                        result.to(value -> {
                                    DataInOut data = new DataInOut();
                            DeviceStateData.META.serialize(context, value, data);
                                    context.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // No request id is read: the call returns void, so the sender registers no
                    // future and expects no reply.
                    case 6: { // void queryAllSensorStates()
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("queryAllSensorStates", argsNames, argsValues);
                        localApi.queryAllSensorStates();
                        context.invokeLocalMethodAfter("queryAllSensorStates", null, argsNames, argsValues);
                        break;
                    }
                                                        // The result is a device array, so the reply cannot
                                                        // use a single META and is written by hand as a
                                                        // count followed by the elements.
                                                        case 10: { // ARFuture<HardwareDevice[]> getSystemStructure()
                            int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getSystemStructure", argsNames, argsValues);
                                context.regLocalFuture();
                        ARFuture<HardwareDevice[]> result = localApi.getSystemStructure();
                        context.invokeLocalMethodAfter("getSystemStructure", result, argsNames, argsValues);
                        result.to(value -> {
                                    DataInOut data = new DataInOut();
                                    HardwareDevice[] devices = (HardwareDevice[]) value;
                                    // The count is written with SerializerPackNumber before the
                                    // elements. For example, three devices give a count of 3
                                    // followed by three HardwareDevice records, and an empty array
                                    // sends only the count.
                                    SerializerPackNumber.INSTANCE.put(data, devices.length);
                                    for (HardwareDevice element : devices) HardwareDevice.META.serialize(context, element, data);
                                    // META_ARRAY_HardwareDevice on the caller's side reads this
                                    // reply, so it must use this same count-then-elements layout.
                                    context.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    default:
                        // An unknown id throws and stops decoding the rest of the buffer. Replies
                        // already scheduled by earlier cases still go out when their futures
                        // settle.
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }
        @Override
        public SmartHomeCommutatorApiRemote makeRemote(FastFutureContext context) { // Local to remote
            // Each proxy method builds its own buffer and sends it at once, with the context as
            // the only shared state.
            return new SmartHomeCommutatorApiRemote() {
                @Override public void flush(AFuture sendFuture) { context.flush(sendFuture); }
                @Override public FastFutureContext getFastMetaContext() { return context; }
                // 4
                @Command(4) @Override public ARFuture<DeviceStateData> executeActorCommand(int localActorId, VariantData command) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(4);
                    String[] argsNames = new String[]{"localActorId", "command"};
                    Object[] argsValues = new Object[]{localActorId, command};
                    // The future exists before the record is registered, so the record's callbacks
                    // can complete it.
                    ARFuture<DeviceStateData> result = ARFuture.make();
                    // The after-hook receives the future while it is still pending.
                    context.invokeRemoteMethodAfter("executeActorCommand", result, argsNames, argsValues);
                    // regFuture returns the id under which the reply will be matched. Registering
                    // before sendToRemote means the record is already in place when the reply
                    // comes back.
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done(DeviceStateData.META.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            // The error payload is not read, so every remote failure surfaces as
                            // the same AetherException.
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // The layout is command byte, request id, actor id, then VariantData, which is
                    // the order case 4 of makeLocal reads.
                    dataOut.writeInt(requestId);
                    dataOut.writeInt(localActorId);
                    VariantData.META.serialize(context, command, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }
                // 5
                @Command(5) @Override public ARFuture<DeviceStateData> queryState(int localDeviceId) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(5);
                    String[] argsNames = new String[]{"localDeviceId"};
                    Object[] argsValues = new Object[]{localDeviceId};
                    ARFuture<DeviceStateData> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("queryState", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done(DeviceStateData.META.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // Request id first, then the device id, matching case 5.
                    dataOut.writeInt(requestId);
                    dataOut.writeInt(localDeviceId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }
                // 6
                @Command(6) @Override public void queryAllSensorStates() {
                    DataInOut dataOut = new DataInOut();
                    // No future and no request id are created, because this call expects no reply;
                    // case 6 reads nothing after the command byte.
                    dataOut.writeByte(6);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("queryAllSensorStates", null, argsNames, argsValues);
                    context.sendToRemote(dataOut.toArray());
                }
                            // 10
                @Command(10) @Override public ARFuture<HardwareDevice[]> getSystemStructure() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(10);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    ARFuture<HardwareDevice[]> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getSystemStructure", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // Decodes the count-then-elements array written by case 10 of the
                            // peer's makeLocal.
                            result.done((HardwareDevice[]) SmarthomeMeta.META_ARRAY_HardwareDevice.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // Only the request id follows the command byte, since the call takes no
                    // arguments.
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }
            };
        }
    };
    //--------------------------------------------------------------------------------------------------
             @Command(10) ARFuture<HardwareDevice[]> getSystemStructure();
        @Command(4) ARFuture<DeviceStateData> executeActorCommand(int localActorId, VariantData command);
        @Command(5) ARFuture<DeviceStateData> queryState(int localDeviceId);
        @Command(6) void queryAllSensorStates();
    }
