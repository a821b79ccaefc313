/*
 * Defines a set of numbered remote commands and the META codec that carries them between two peers
 * over a shared FastFutureContext. The receiving half, makeLocal, reads a one-byte command ID,
 * decodes that command's arguments in a fixed order, and calls the matching method on a local
 * implementation between before/after hooks. For commands that return a future, it writes the
 * outcome back under the request ID that came with the call. The sending half, makeRemote, builds
 * a proxy whose methods write the same ID and arguments in the same order, register a FutureRec
 * for the answer, and pass the bytes to the context. IDs 0 and 1 carry results and errors of
 * earlier requests, so both halves rely on the context's table of pending requests, and any change
 * to an argument's order or encoding must be made on both sides together.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.AccessGroup;
import io.aether.net.fastMeta.AetherException;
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
import io.aether.utils.futures.ARFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public interface AuthorizedApi {

    /**
     * Stateless codec: each makeLocal call works only on the given context, stream and api, and
     * each makeRemote call returns a new proxy bound to one context.
     */
    FastMetaApi<AuthorizedApi, AuthorizedApiRemote> META = new FastMetaApi<>() {

        // Decodes every command in the buffer and dispatches it to api. For example, a buffer
        // holding byte 4, int 7 and long 30000 becomes api.ping(30000), with the eventual answer
        // sent back under request 7.
        public void makeLocal(FastFutureContext context, DataIn in, AuthorizedApi api) {
            // Loops until the input is drained, so one buffer may hold several commands back to
            // back; each case must consume exactly its own arguments or the next ID byte will be
            // read from the wrong position.
            while (in.isReadable()) {
                byte commandId = in.readByte();

                switch (commandId) {
                    // ID 0 is a successful answer to a request this side sent earlier; the bytes
                    // after the request ID are the result payload, which the registered FutureRec
                    // decodes.
                    case 0: {
                        // Request IDs here are read through META_REQUEST_ID, while incoming calls
                        // below read theirs with readInt.
                        Integer requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        // Only a request still pending in the context has a record; when none is
                        // found nothing else is done for this entry.
                        if (futureRec != null)
                            futureRec.onDone(in);
                        break;
                    }
                    // ID 1 is the error answer to an earlier request; the FutureRec turns it into
                    // a failed future on this side.
                    case 1: {
                        Integer requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if (futureRec != null)
                            futureRec.onError(in);
                        break;
                    }

                    // Fire-and-forget command: one byte argument, no request ID and no answer.
                    case 3: {
                        byte id = in.readByte();

                        // The names and values arrays are built in parameter order and passed to
                        // both hooks, so the before hook sees the decoded arguments and the after
                        // hook gets the same arrays with a null result, as no future exists.
                        String[] argsNames = new String[]{"id"};
                        Object[] argsValues = new Object[]{id};
                        context.invokeLocalMethodBefore("backId", argsNames, argsValues);
                        api.backId(id);
                        context.invokeLocalMethodAfter("backId", null, argsNames, argsValues);
                        break;
                    }
                    // Future-returning commands carry a request ID straight after the command
                    // byte, written by the proxy from regFuture, so the reply can be matched at
                    // the caller.
                    case 4: {
                        int requestId = in.readInt();
                        long nextConnectMsDuration = in.readLong();

                        String[] argsNames = new String[]{"nextConnectMsDuration"};
                        Object[] argsValues = new Object[]{nextConnectMsDuration};
                        context.invokeLocalMethodBefore("ping", argsNames, argsValues);
                        // Called before the api method on every command that returns a future, and
                        // after the before hook.
                        context.regLocalFuture();
                        AFuture future = api.ping(nextConnectMsDuration);
                        // The after hook receives the future itself, which may still be pending
                        // when the hook runs.
                        context.invokeLocalMethodAfter("ping", future, argsNames, argsValues);

                        // A completed ping is answered with the request ID alone and no payload;
                        // the proxy's onDone for this command reads nothing from the stream.
                        future.to(() -> {
                            DataInOut dataOut = new DataInOut();
                            context.sendResultToRemote(requestId);
                        });
                        // Any failure of the local future is reported as an error answer for the
                        // same request ID; no exception details go back over the wire.
                        future.onError(e -> context.sendErrorToRemote(requestId));

                        break;
                    }

                    // Arguments are decoded in declaration order, UUID first and stream second,
                    // matching the order the proxy serializes them.
                    case 5: {
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        ClientApiStream stream = ClientApiStream.META.deserialize(context, in);

                        String[] argsNames = new String[]{"uid", "stream"};
                        Object[] argsValues = new Object[]{uid, stream};
                        context.invokeLocalMethodBefore("client", argsNames, argsValues);
                        api.client(uid, stream);
                        context.invokeLocalMethodAfter("client", null, argsNames, argsValues);
                        break;
                    }

                    case 6: {
                        // Fire-and-forget: one serialized Message and no reply.
                        Message msg = Message.META.deserialize(context, in);

                        String[] argsNames = new String[]{"msg"};
                        Object[] argsValues = new Object[]{msg};
                        context.invokeLocalMethodBefore("sendMessage", argsNames, argsValues);
                        api.sendMessage(msg);
                        context.invokeLocalMethodAfter("sendMessage", null, argsNames, argsValues);
                        break;
                    }

                    // A packed element count precedes the messages; a count of zero yields an
                    // empty array and the api is still called.
                    case 7: {
                        int arraySize = readArraySize(in);
                        List<Message> msgList = new ArrayList<>();
                        for (int i = 0; i < arraySize; i++) {
                            msgList.add(Message.META.deserialize(context, in));
                        }
                        Message msg[] = msgList.toArray(new Message[0]);
                        String[] argsNames = new String[]{"msg"};
                        // The whole Message array is stored as a single element, so the hooks see
                        // one argument named msg holding the array.
                        Object[] argsValues = new Object[]{msg};
                        context.invokeLocalMethodBefore("sendMessages", argsNames, argsValues);
                        api.sendMessages(msg);
                        context.invokeLocalMethodAfter("sendMessages", null, argsNames, argsValues);
                        break;
                    }

                    // Layout: request ID, owner UUID, then a packed count followed by that many
                    // UUIDs.
                    case 8: {
                        int requestId = in.readInt();
                        UUID owner = FastMeta.META_UUID.deserialize(context, in);
                        int arraySize = readArraySize(in);
                        List<UUID> uidList = new ArrayList<>();
                        for (int i = 0; i < arraySize; i++) {
                            uidList.add(FastMeta.META_UUID.deserialize(context, in));
                        }
                        UUID uids[] = uidList.toArray(new UUID[0]);

                        String[] argsNames = new String[]{"owner", "uids"};
                        Object[] argsValues = new Object[]{owner, uids};
                        context.invokeLocalMethodBefore("createAccessGroup", argsNames, argsValues);
                        // The new group's ID is the answer: the Long result is written as a long
                        // and the proxy reads it back with META_LONG.
                        context.regLocalFuture();
                        ARFuture<Long> future = api.createAccessGroup(owner, uids);
                        context.invokeLocalMethodAfter("createAccessGroup", future, argsNames, argsValues);
                        // Runs on completion of the api's future, possibly later than this loop
                        // iteration; the request ID is captured from the decoded frame.
                        future.to((Long value) -> {
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeLong(value);
                            context.sendResultToRemote(requestId, dataOut.toArray());
                        });
                        future.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }

                    // Layout: request ID, group ID as a long, then the member UUID.
                    case 9: {
                        int requestId = in.readInt();
                        long groupId = in.readLong();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);

                        String[] argsNames = new String[]{"groupId", "uid"};
                        Object[] argsValues = new Object[]{groupId, uid};
                        context.invokeLocalMethodBefore("addToAccessGroup", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Boolean> future = api.addToAccessGroup(groupId, uid);
                        context.invokeLocalMethodAfter("addToAccessGroup", future, argsNames, argsValues);
                        // A Boolean answer is sent as a single byte, 1 for true and 0 for false,
                        // and decoded by the proxy with META_BOOLEAN.
                        future.to((Boolean value) -> {
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(value ? 1 : 0);
                            context.sendResultToRemote(requestId, dataOut.toArray());
                        });
                        future.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }

                    // Same layout and reply encoding as the add command, differing only in its ID
                    // and the api method it calls.
                    case 10: {
                        int requestId = in.readInt();
                        long groupId = in.readLong();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);

                        String[] argsNames = new String[]{"groupId", "uid"};
                        Object[] argsValues = new Object[]{groupId, uid};
                        context.invokeLocalMethodBefore("removeFromAccessGroup", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Boolean> future = api.removeFromAccessGroup(groupId, uid);
                        context.invokeLocalMethodAfter("removeFromAccessGroup", future, argsNames, argsValues);
                        future.to((Boolean value) -> {
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(value ? 1 : 0);
                            context.sendResultToRemote(requestId, dataOut.toArray());
                        });
                        future.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Carries a request ID and a UUID; the reply has no payload, so success or
                    // failure of the future is the whole answer.
                    case 11: {
                        int requestId = in.readInt();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);

                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("checkAccessForSendMessage", argsNames, argsValues);
                        context.regLocalFuture();
                        AFuture future = api.checkAccessForSendMessage(uid);
                        context.invokeLocalMethodAfter("checkAccessForSendMessage", future, argsNames, argsValues);
                        future.to(() -> {
                            DataInOut dataOut = new DataInOut();
                            context.sendResultToRemote(requestId);
                        });
                        future.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }

                    // Shorts are collected into a boxed list and then copied into a primitive
                    // array, because List.toArray cannot produce a short[].
                    case 12: {
                        int arraySize = readArraySize(in);
                        List<Short> sidList = new ArrayList<>();
                        for (int i = 0; i < arraySize; i++) {
                            sidList.add(in.readShort());
                        }
                        short[] sid = new short[sidList.size()];
                        for (int i = 0; i < sid.length; i++) {
                            sid[i] = sidList.get(i);
                        }

                        String[] argsNames = new String[]{"sid"};
                        Object[] argsValues = new Object[]{sid};
                        context.invokeLocalMethodBefore("resolverServers", argsNames, argsValues);
                        api.resolverServers(sid);
                        context.invokeLocalMethodAfter("resolverServers", null, argsNames, argsValues);
                        break;
                    }

                    // Packed count followed by that many UUIDs; no request ID and no answer.
                    case 13: {
                        int arraySize = readArraySize(in);
                        List<UUID> uidList = new ArrayList<>();
                        for (int i = 0; i < arraySize; i++) {
                            uidList.add(FastMeta.META_UUID.deserialize(context, in));
                        }
                        UUID[] uids = uidList.toArray(new UUID[0]);

                        String[] argsNames = new String[]{"uids"};
                        Object[] argsValues = new Object[]{uids};
                        context.invokeLocalMethodBefore("resolverClouds", argsNames, argsValues);
                        api.resolverClouds(uids);
                        context.invokeLocalMethodAfter("resolverClouds", null, argsNames, argsValues);
                        break;
                    }

                    // The answer is a packed count followed by each group ID as a long; for {5, 9}
                    // that is count 2, then 5, then 9, which the proxy decodes with
                    // META_ARRAY_LONG.
                    case 14: {
                        int requestId = in.readInt();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);

                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("getAccessGroups", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<long[]> future = api.getAccessGroups(uid);
                        context.invokeLocalMethodAfter("getAccessGroups", future, argsNames, argsValues);
                        future.to((long[] value) -> {
                            DataInOut dataOut = new DataInOut();
                            SerializerPackNumber.INSTANCE.put(dataOut, value.length);
                            for (long i : value) {
                                dataOut.writeLong(i);
                            }
                            context.sendResultToRemote(requestId, dataOut.toArray());
                        });
                        future.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }

                    // The group is looked up by its long ID and answered with the AccessGroup
                    // serialized through AccessGroup.META.
                    case 15: {
                        int requestId = in.readInt();
                        long groupId = in.readLong();

                        String[] argsNames = new String[]{"groupId"};
                        Object[] argsValues = new Object[]{groupId};
                        context.invokeLocalMethodBefore("getAccessGroup", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<AccessGroup> future = api.getAccessGroup(groupId);
                        context.invokeLocalMethodAfter("getAccessGroup", future, argsNames, argsValues);
                        future.to((AccessGroup value) -> {
                            DataInOut dataOut = new DataInOut();
                            AccessGroup.META.serialize(context, value, dataOut);
                            context.sendResultToRemote(requestId, dataOut.toArray());
                        });
                        future.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }

                    // The answer has the same count-then-elements layout as getAccessGroups, but
                    // each element is a UUID written through META_UUID and read back with
                    // META_ARRAY_UUID.
                    case 16: {
                        int requestId = in.readInt();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);

                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("getAllAccessedClients", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<UUID[]> future = api.getAllAccessedClients(uid);
                        context.invokeLocalMethodAfter("getAllAccessedClients", future, argsNames, argsValues);
                        future.to((UUID[] value) -> {
                            DataInOut dataOut = new DataInOut();
                            SerializerPackNumber.INSTANCE.put(dataOut, value.length);
                            // The loop variable is named uid2 because uid is already taken by the
                            // enclosing case's argument.
                            for (UUID uid2 : value) {
                                FastMeta.META_UUID.serialize(context, uid2, dataOut);
                            }
                            context.sendResultToRemote(requestId, dataOut.toArray());
                        });
                        future.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }

                    // Two UUIDs are read in order, uid1 then uid2, and the Boolean answer is sent
                    // as one byte as in the group commands.
                    case 17: {
                        int requestId = in.readInt();
                        UUID uid1 = FastMeta.META_UUID.deserialize(context, in);
                        UUID uid2 = FastMeta.META_UUID.deserialize(context, in);
                        String[] argsNames = new String[]{"uid1", "uid2"};
                        Object[] argsValues = new Object[]{uid1, uid2};
                        context.invokeLocalMethodBefore("checkAccessForSendMessage2", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Boolean> future = api.checkAccessForSendMessage2(uid1, uid2);
                        context.invokeLocalMethodAfter("checkAccessForSendMessage2", future, argsNames, argsValues);
                        future.to((Boolean value) -> {
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(value ? 1 : 0);
                            context.sendResultToRemote(requestId, dataOut.toArray());
                        });
                        future.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Fire-and-forget: one Telemetry value and no reply; the hook argument name is
                    // telemetry even though the local variable is arg0.
                    case 18: {
                        Telemetry arg0 = Telemetry.META.deserialize(context, in);
                        String[] argsNames = new String[]{"telemetry"};
                        Object[] argsValues = new Object[]{arg0};
                        context.invokeLocalMethodBefore("sendTelemetry", argsNames, argsValues);
                        api.sendTelemetry(arg0);
                        context.invokeLocalMethodAfter("sendTelemetry", null, argsNames, argsValues);
                        break;
                    }
                    // An ID with no case stops decoding: the exception leaves the loop, so later
                    // commands in the same buffer are not processed.
                    default:
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        // Reads a packed element count and rejects negatives; zero is allowed and gives an empty
        // array.
        private int readArraySize(DataIn in) {
            // The packed number deserializer returns a Number, narrowed to int here.
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            if (arraySize < 0) {
                throw new IllegalArgumentException("Invalid array size: " + arraySize);
            }
            return arraySize;
        }

        // Each call returns a new proxy whose methods all write to and register futures on the
        // given context.
        public AuthorizedApiRemote makeRemote(FastFutureContext context) {
            // Each proxy method writes its command byte first, then, for future-returning methods,
            // the request ID, then its arguments, mirroring the read order in makeLocal.
            return new AuthorizedApiRemote() {
                @Override
                public void flush(AFuture future) {
                    // Delegates to the context, which decides when queued bytes are actually sent.
                    context.flush(future);
                }

                @Override
                public FastFutureContext getFastMetaContext() {
                    return context;
                }

                // Writes byte 3 then the id byte; no future is created and no answer is expected.
                @Command(3)
                public void backId(byte id) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(3);

                    String[] argsNames = new String[]{"id"};
                    Object[] argsValues = new Object[]{id};
                    // The remote hook is called before the argument is written, with a null result
                    // since the method returns nothing.
                    context.invokeRemoteMethodAfter("backId", null, argsNames, argsValues);

                    dataOut.writeByte(id);
                    context.sendToRemote(dataOut.toArray());
                }

                // Example frame for nextConnectMsDuration 30000 with request ID 7: byte 4, int 7,
                // long 30000.
                @Command(4)
                public AFuture ping(long nextConnectMsDuration) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(4);
                    String[] argsNames = new String[]{"nextConnectMsDuration"};
                    Object[] argsValues = new Object[]{nextConnectMsDuration};
                    // The caller gets this future straight away; it completes only when the peer's
                    // answer arrives as command 0 or 1.
                    AFuture result = AFuture.make();
                    // The hook receives the still-pending future before the request is registered
                    // or sent.
                    context.invokeRemoteMethodAfter("ping", result, argsNames, argsValues);
                    // Registration must happen before sending, since the returned request ID is
                    // part of the frame and the answer may refer to it.
                    int requestId = context.regFuture(new FutureRec() {
                        public void onDone(DataIn in) {
                            result.done();
                        }

                        public void onError(DataIn in) {
                            // Error answers carry no readable cause, so every remote failure
                            // becomes the same AetherException.
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    // Written with writeInt, matching the readInt at the start of case 4 in
                    // makeLocal.
                    dataOut.writeInt(requestId);
                    dataOut.writeLong(nextConnectMsDuration);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // UUID and stream are written in that order after the command byte; no reply is
                // registered.
                @Command(5)
                public void client(java.util.UUID uid, io.aether.api.clientserverregapi.ClientApiStream stream) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(5);
                    String[] argsNames = new String[]{"uid", "stream"};
                    Object[] argsValues = new Object[]{uid, stream};
                    context.invokeRemoteMethodAfter("client", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    ClientApiStream.META.serialize(context, stream, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

                // Writes byte 6 and the serialized Message with no request ID.
                @Command(6)
                public void sendMessage(io.aether.api.clientserverregapi.Message msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(6);
                    String[] argsNames = new String[]{"msg"};
                    Object[] argsValues = new Object[]{msg};
                    context.invokeRemoteMethodAfter("sendMessage", null, argsNames, argsValues);
                    Message.META.serialize(context, msg, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

                // The packed length comes before the messages so the receiver's readArraySize
                // knows how many to decode.
                @Command(7)
                public void sendMessages(io.aether.api.clientserverregapi.Message[] msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(7);
                    String[] argsNames = new String[]{"msg"};
                    Object[] argsValues = new Object[]{msg};
                    context.invokeRemoteMethodAfter("sendMessages", null, argsNames, argsValues);
                    SerializerPackNumber.INSTANCE.put(dataOut, msg.length);
                    for (io.aether.api.clientserverregapi.Message m : msg) {
                        Message.META.serialize(context, m, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                // Frame: byte 8, request ID, owner UUID, packed count, then each UUID; the answer
                // is the new group's ID.
                @Command(8)
                public ARFuture<java.lang.Long> createAccessGroup(java.util.UUID owner, java.util.UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(8);
                    String[] argsNames = new String[]{"owner", "uids"};
                    Object[] argsValues = new Object[]{owner, uids};
                    ARFuture<java.lang.Long> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("createAccessGroup", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onDone(DataIn in) {
                            // Decodes the long written by case 8 in makeLocal and completes the
                            // caller's future with it.
                            result.done((java.lang.Long) FastMeta.META_LONG.deserialize(context, in));
                        }

                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, owner, dataOut);
                    // The count is packed, while each UUID that follows has its own META_UUID
                    // encoding.
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (java.util.UUID uid : uids) {
                        FastMeta.META_UUID.serialize(context, uid, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Frame: byte 9, request ID, group ID as a long, then the UUID.
                @Command(9)
                public ARFuture<java.lang.Boolean> addToAccessGroup(long groupId, java.util.UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(9);
                    String[] argsNames = new String[]{"groupId", "uid"};
                    Object[] argsValues = new Object[]{groupId, uid};
                    ARFuture<java.lang.Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("addToAccessGroup", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onDone(DataIn in) {
                            // Decodes the one-byte flag written as 1 or 0 by the receiving side.
                            result.done((java.lang.Boolean) FastMeta.META_BOOLEAN.deserialize(context, in));
                        }

                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    dataOut.writeInt(requestId);
                    dataOut.writeLong(groupId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Identical frame layout and reply decoding to addToAccessGroup, under ID 10.
                @Command(10)
                public ARFuture<java.lang.Boolean> removeFromAccessGroup(long groupId, java.util.UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(10);
                    String[] argsNames = new String[]{"groupId", "uid"};
                    Object[] argsValues = new Object[]{groupId, uid};
                    ARFuture<java.lang.Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("removeFromAccessGroup", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onDone(DataIn in) {
                            result.done((java.lang.Boolean) FastMeta.META_BOOLEAN.deserialize(context, in));
                        }

                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    dataOut.writeInt(requestId);
                    dataOut.writeLong(groupId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Completes with no value: onDone ignores the stream because the receiver sends
                // only the request ID.
                @Command(11)
                public AFuture checkAccessForSendMessage(java.util.UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(11);
                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("checkAccessForSendMessage", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        public void onDone(DataIn in) {
                            result.done();
                        }

                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Frame: byte 12, packed count, then each short; no request ID and no reply.
                @Command(12)
                public void resolverServers(short[] sid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(12);
                    String[] argsNames = new String[]{"sid"};
                    Object[] argsValues = new Object[]{sid};
                    context.invokeRemoteMethodAfter("resolverServers", null, argsNames, argsValues);
                    SerializerPackNumber.INSTANCE.put(dataOut, sid.length);
                    for (short s : sid) {
                        dataOut.writeShort(s);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                // Frame: byte 13, packed count, then each UUID; no reply.
                @Command(13)
                public void resolverClouds(java.util.UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(13);
                    String[] argsNames = new String[]{"uids"};
                    Object[] argsValues = new Object[]{uids};
                    context.invokeRemoteMethodAfter("resolverClouds", null, argsNames, argsValues);
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (java.util.UUID uid : uids) {
                        FastMeta.META_UUID.serialize(context, uid, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                // Frame: byte 14, request ID, UUID; the reply is a count followed by longs.
                @Command(14)
                public ARFuture<long[]> getAccessGroups(java.util.UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(14);
                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    ARFuture<long[]> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAccessGroups", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onDone(DataIn in) {
                            // Decodes the count-then-longs payload built by case 14 in makeLocal
                            // into a long array.
                            result.done((long[]) FastMeta.META_ARRAY_LONG.deserialize(context, in));
                        }

                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Frame: byte 15, request ID, group ID as a long; the reply is one AccessGroup.
                @Command(15)
                public ARFuture<io.aether.api.common.AccessGroup> getAccessGroup(long groupId) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(15);
                    String[] argsNames = new String[]{"groupId"};
                    Object[] argsValues = new Object[]{groupId};
                    ARFuture<io.aether.api.common.AccessGroup> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAccessGroup", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onDone(DataIn in) {
                            // Uses the same AccessGroup.META the receiver used to serialize the
                            // answer, so both ends stay in step.
                            result.done((io.aether.api.common.AccessGroup) AccessGroup.META.deserialize(context, in));
                        }

                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    dataOut.writeInt(requestId);
                    dataOut.writeLong(groupId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Frame: byte 16, request ID, UUID; the reply is a count followed by UUIDs.
                @Command(16)
                public ARFuture<java.util.UUID[]> getAllAccessedClients(java.util.UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(16);
                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    ARFuture<java.util.UUID[]> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAllAccessedClients", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onDone(DataIn in) {
                            // Decodes the count-then-UUIDs payload built by case 16 in makeLocal.
                            result.done((java.util.UUID[]) FastMeta.META_ARRAY_UUID.deserialize(context, in));
                        }

                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Frame: byte 17, request ID, uid1, uid2; the reply is a one-byte flag.
                @Command(17)
                public ARFuture<java.lang.Boolean> checkAccessForSendMessage2(java.util.UUID uid1, java.util.UUID uid2) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(17);
                    String[] argsNames = new String[]{"uid1", "uid2"};
                    Object[] argsValues = new Object[]{uid1, uid2};
                    ARFuture<java.lang.Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("checkAccessForSendMessage2", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onDone(DataIn in) {
                            result.done((java.lang.Boolean) FastMeta.META_BOOLEAN.deserialize(context, in));
                        }

                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    dataOut.writeInt(requestId);
                    // Order matters: the receiver assigns the first UUID to uid1 and the second to
                    // uid2.
                    FastMeta.META_UUID.serialize(context, uid1, dataOut);
                    FastMeta.META_UUID.serialize(context, uid2, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Frame: byte 18 and one serialized Telemetry; no reply.
                @Command(18)
                public void sendTelemetry(io.aether.api.clientserverregapi.Telemetry telemetry) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(18);
                    String[] argsNames = new String[]{"telemetry"};
                    Object[] argsValues = new Object[]{telemetry};
                    context.invokeRemoteMethodAfter("sendTelemetry", null, argsNames, argsValues);
                    // Serialized with Telemetry.META, which case 18 in makeLocal uses to decode
                    // it.
                    Telemetry.META.serialize(context, telemetry, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }
            };
        }
    };

    /**
     * Sends one byte to the peer; no answer.
     */
    @Command(3)
    void backId(byte id);
    /**
     * Completes with no value once the peer's future completes, or fails if the peer's future
     * fails.
     */
    @Command(4)
    AFuture ping(long nextConnectMsDuration);
    /**
     * Delivers a UUID together with a ClientApiStream; no answer.
     */
    @Command(5)
    void client(java.util.UUID uid,io.aether.api.clientserverregapi.ClientApiStream stream);
    /**
     * Delivers one Message; no answer.
     */
    @Command(6)
    void sendMessage(io.aether.api.clientserverregapi.Message msg);
    /**
     * Delivers a batch of Messages, preceded by their packed count; no answer.
     */
    @Command(7)
    void sendMessages(io.aether.api.clientserverregapi.Message[] msg);
    /**
     * Creates a group for owner with the given UUIDs and answers with its ID as a Long.
     */
    @Command(8)
    ARFuture<java.lang.Long> createAccessGroup(java.util.UUID owner,java.util.UUID[] uids);
    /**
     * Answers with the Boolean produced by the peer's implementation, carried as one byte.
     */
    @Command(9)
    ARFuture<java.lang.Boolean> addToAccessGroup(long groupId,java.util.UUID uid);
    /**
     * Answers with the Boolean produced by the peer's implementation, carried as one byte.
     */
    @Command(10)
    ARFuture<java.lang.Boolean> removeFromAccessGroup(long groupId,java.util.UUID uid);
    /**
     * Outcome is carried only by success or failure of the returned future.
     */
    @Command(11)
    AFuture checkAccessForSendMessage(java.util.UUID uid);
    /**
     * Delivers an array of shorts; no answer.
     */
    @Command(12)
    void resolverServers(short[] sid);
    /**
     * Delivers an array of UUIDs; no answer.
     */
    @Command(13)
    void resolverClouds(java.util.UUID[] uids);
    /**
     * Answers with a long array, sent as a count followed by the values.
     */
    @Command(14)
    ARFuture<long[]> getAccessGroups(java.util.UUID uid);
    /**
     * Answers with one AccessGroup serialized through AccessGroup.META.
     */
    @Command(15)
    ARFuture<io.aether.api.common.AccessGroup> getAccessGroup(long groupId);
    /**
     * Answers with a UUID array, sent as a count followed by the UUIDs.
     */
    @Command(16)
    ARFuture<java.util.UUID[]> getAllAccessedClients(java.util.UUID uid);
    /**
     * Takes two UUIDs in a fixed order and answers with a Boolean carried as one byte.
     */
    @Command(17)
    ARFuture<java.lang.Boolean> checkAccessForSendMessage2(java.util.UUID uid1,java.util.UUID uid2);
    /**
     * Delivers one Telemetry value; no answer.
     */
    @Command(18)
    void sendTelemetry(io.aether.api.clientserverregapi.Telemetry telemetry);
}
