/*
 * Encodes calls on an RPC interface into byte frames and decodes them again, with each method
 * tagged by a one-byte command number. makeRemote returns a proxy over a FastFutureContext. Each
 * proxy call writes its command byte, then a request id if the method returns a future, then its
 * arguments, and hands the array to sendToRemote. For future-returning calls it first registers a
 * FutureRec that later completes the returned future. makeLocal reads such frames, decodes each
 * argument list in the same order, calls the local implementation, and for futures answers with a
 * result or error tagged by the request id; commands 0 and 1 carry those answers back to the
 * registered FutureRec, so both halves must keep command numbers and field order identical.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.clientserverapi.ClientApiStream;
import io.aether.api.clientserverapi.Message;
import io.aether.api.clientserverapi.Telemetry;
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
     * One-way call: the frame is command byte 3 followed by the raw id byte, with no request id
     * and no reply.
     */
    @Command(3)
    void backId(byte id);

    /**
     * The returned future carries no value; the serving side answers with only the request id, so
     * the caller learns completion or failure and nothing more.
     */
    @Command(4)
    AFuture ping(long nextConnectMsDuration);

    /**
     * One-way call; the stream argument travels as whatever ClientApiStream.META writes for the
     * current context.
     */
    @Command(5)
    void client(UUID uid, ClientApiStream stream);

    /**
     * One-way call carrying a single Message encoded by Message.META.
     */
    @Command(6)
    void sendMessage(Message msg);
    /**
     * One-way call sent as a packed element count followed by each Message; the array must be
     * non-null because its length is read before anything is written.
     */
    @Command(7)
    void sendMessages(Message[] msg);

    /**
     * Answered with a single long. The argument array must be non-null because its length is
     * written as a count.
     */
    @Command(8)
    ARFuture<Long> createAccessGroup(UUID owner, UUID[] uids);

    /**
     * Answered with a Boolean that travels as one byte, 1 for true and 0 for false.
     */
    @Command(9)
    ARFuture<Boolean> addToAccessGroup(long groupId, UUID uid);

    /**
     * Same frame layout and reply encoding as addToAccessGroup; only the command byte differs.
     */
    @Command(10)
    ARFuture<Boolean> removeFromAccessGroup(long groupId, UUID uid);

    /**
     * Unlike checkAccessForSendMessage2 this returns no Boolean, so the only outcomes a caller can
     * observe are completion or error of the future.
     */
    @Command(11)
    AFuture checkAccessForSendMessage(UUID uid);

    /**
     * One-way call; the short ids are written raw after a packed count.
     */
    @Command(12)
    void resolverServers(short[] sid);

    /**
     * One-way call; the UUIDs follow a packed count, each encoded by META_UUID.
     */
    @Command(13)
    void resolverClouds(UUID[] uids);

    /**
     * Answered with a packed count followed by raw longs, which the caller decodes with
     * META_ARRAY_LONG.
     */
    @Command(14)
    ARFuture<long[]> getAccessGroups(UUID uid);

    /**
     * Answered with one AccessGroup, encoded and decoded by AccessGroup.META on the two sides.
     */
    @Command(15)
    ARFuture<AccessGroup> getAccessGroup(long groupId);

    /**
     * Answered with a packed count followed by UUIDs, which the caller decodes with
     * META_ARRAY_UUID.
     */
    @Command(16)
    ARFuture<UUID[]> getAllAccessedClients(UUID uid);

    /**
     * Answered with a Boolean byte; the two UUIDs travel in parameter order.
     */
    @Command(17)
    ARFuture<Boolean> checkAccessForSendMessage2(UUID uid, UUID uid2);

    /**
     * One-way call carrying one Telemetry value encoded by Telemetry.META.
     */
    @Command(18)
    void sendTelemetry(Telemetry telemetry);


    /**
     * The codec for this interface. makeRemote produces frames and makeLocal consumes them, so any
     * change to one half's field order or command numbers must be mirrored in the other.
     */
    FastMetaApi<AuthorizedApi, AuthorizedApiRemote> META = new FastMetaApi<>() {

        @Override
        public AuthorizedApiRemote makeRemote(FastFutureContext context) {
            return new AuthorizedApiRemote() {
                // Passes the caller's future straight to the context's flush; the proxy adds no
                // buffering of its own.
                public void flush(AFuture sendFuture) {
                    context.flush(sendFuture);
                }

                public FastFutureContext getFastMetaContext() {
                    return context;
                }


                @Override
                @Command(3)
                public void backId(byte id) {
                    // Every proxy method follows the same order: create the buffer and command
                    // byte, call the invokeRemoteMethodAfter hook with the argument names and
                    // values, write the arguments, then send. The hook gets null here because this
                    // command has no reply future.
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(3);
                    String[] argsNames = new String[]{"id"};
                    Object[] argsValues = new Object[]{id};
                    context.invokeRemoteMethodAfter("backId", null, argsNames, argsValues);
                    // The id is written as a single raw byte, which case 3 of makeLocal reads back
                    // with readByte.
                    dataOut.writeByte(id);
                    context.sendToRemote(dataOut.toArray());
                }


                @Override
                @Command(4)
                public AFuture ping(long nextConnectMsDuration) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(4);
                    String[] argsNames = new String[]{ "nextConnectMsDuration" };
                    Object[] argsValues = new Object[]{ nextConnectMsDuration };
                    // The future is created before the hook so the hook receives the same object
                    // that is returned to the caller.
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("ping", result, argsNames, argsValues);
                    // regFuture returns the id that the remote echoes in its command 0 or 1 reply.
                    // Registration must come before the argument bytes because the id is the first
                    // field after the command byte.
                    int requestId = context.regFuture(new FutureRec() {
                        // Completion carries no value, so the reply payload is not read.
                        @Override
                        public void onDone(DataIn in) {
                            result.done();
                        }
                        // The error payload is not read; every remote failure reaches the caller
                        // as the same AetherException message.
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // Frame layout is command byte 4, int request id, long duration, the exact
                    // order case 4 of makeLocal reads.
                    dataOut.writeInt(requestId);
                    dataOut.writeLong(nextConnectMsDuration);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(5)
                public void client(UUID uid, ClientApiStream stream) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(5);
                    String[] argsNames = new String[]{ "uid", "stream" };
                    Object[] argsValues = new Object[]{ uid, stream };
                    context.invokeRemoteMethodAfter("client", null, argsNames, argsValues);
                    // The uid comes first and the stream second; case 5 of makeLocal decodes them
                    // in this order.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    ClientApiStream.META.serialize(context, stream, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(6)
                public void sendMessage(Message msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(6);
                    String[] argsNames = new String[]{"msg"};
                    Object[] argsValues = new Object[]{msg};
                    context.invokeRemoteMethodAfter("sendMessage", null, argsNames, argsValues);
                    // The whole argument is whatever Message.META writes; case 6 reads it back
                    // with the same codec.
                    Message.META.serialize(context, msg, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(7)
                public void sendMessages(Message[] msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(7);
                    String[] argsNames = new String[]{"msg"};
                    Object[] argsValues = new Object[]{msg};
                    context.invokeRemoteMethodAfter("sendMessages", null, argsNames, argsValues);
                    // The count is written with SerializerPackNumber so case 7 can read it with
                    // DeserializerPackNumber. For two messages the frame is byte 7, packed 2, then
                    // two Message encodings; an empty array still sends byte 7 and a packed 0.
                    SerializerPackNumber.INSTANCE.put(dataOut, msg.length);
                    for (var el0 : msg) {
                        Message.META.serialize(context, el0, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }


                @Override
                @Command(8)
                public ARFuture<Long> createAccessGroup(UUID owner, UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(8);
                    String[] argsNames = new String[]{ "owner", "uids" };
                    Object[] argsValues = new Object[]{ owner, uids };
                    ARFuture<Long> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("createAccessGroup", result, argsNames, argsValues);
                    // The registered record decodes the reply as a long when command 0 arrives for
                    // this id.
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // META_LONG has to read what case 8 writes on the serving side, a raw
                            // writeLong.
                            result.done(FastMeta.META_LONG.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // Frame layout: command byte 8, int request id, owner UUID, packed count, then
                    // each UUID; case 8 reads these fields in the same order.
                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, owner, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (var el0 : uids) {
                        FastMeta.META_UUID.serialize(context, el0, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(9)
                public ARFuture<Boolean> addToAccessGroup(long groupId, UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(9);
                    String[] argsNames = new String[]{ "groupId", "uid" };
                    Object[] argsValues = new Object[]{ groupId, uid };
                    ARFuture<Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("addToAccessGroup", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The serving side writes the Boolean as one byte, 1 or 0, which
                            // META_BOOLEAN decodes here.
                            result.done(FastMeta.META_BOOLEAN.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // groupId goes out through writeLong rather than a META codec, so case 9 reads
                    // it with readLong before the UUID.
                    dataOut.writeLong(groupId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(10)
                public ARFuture<Boolean> removeFromAccessGroup(long groupId, UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(10);
                    String[] argsNames = new String[]{ "groupId", "uid" };
                    Object[] argsValues = new Object[]{ groupId, uid };
                    ARFuture<Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("removeFromAccessGroup", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // Decoded the same way as addToAccessGroup's reply, as one Boolean
                            // byte.
                            result.done(FastMeta.META_BOOLEAN.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // Layout is command byte 10, request id, raw long groupId, then the UUID,
                    // matching case 10.
                    dataOut.writeLong(groupId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(11)
                public AFuture checkAccessForSendMessage(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(11);
                    String[] argsNames = new String[]{ "uid" };
                    Object[] argsValues = new Object[]{ uid };
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("checkAccessForSendMessage", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The serving side answers with only the request id, so there is
                            // nothing to decode on completion.
                            result.done();
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // Frame is command byte 11, request id, then the single UUID.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(12)
                public void resolverServers(short[] sid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(12);
                    String[] argsNames = new String[]{"sid"};
                    Object[] argsValues = new Object[]{sid};
                    context.invokeRemoteMethodAfter("resolverServers", null, argsNames, argsValues);
                    // A packed count precedes the values; the array must be non-null because its
                    // length is read first.
                    SerializerPackNumber.INSTANCE.put(dataOut, sid.length);
                    for (var el0 : sid) {
                        // Each short is written raw, and case 12 reads it back with readShort.
                        dataOut.writeShort(el0);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(13)
                public void resolverClouds(UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(13);
                    String[] argsNames = new String[]{"uids"};
                    Object[] argsValues = new Object[]{uids};
                    context.invokeRemoteMethodAfter("resolverClouds", null, argsNames, argsValues);
                    // Same count-then-elements layout as sendMessages, with each element encoded
                    // by META_UUID.
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (var el0 : uids) {
                        FastMeta.META_UUID.serialize(context, el0, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }


                @Override
                @Command(14)
                public ARFuture<long[]> getAccessGroups(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(14);
                    String[] argsNames = new String[]{ "uid" };
                    Object[] argsValues = new Object[]{ uid };
                    ARFuture<long[]> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAccessGroups", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // META_ARRAY_LONG must read the layout case 14 writes: a packed count
                            // followed by raw longs.
                            result.done(FastMeta.META_ARRAY_LONG.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(15)
                public ARFuture<AccessGroup> getAccessGroup(long groupId) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(15);
                    String[] argsNames = new String[]{ "groupId" };
                    Object[] argsValues = new Object[]{ groupId };
                    ARFuture<AccessGroup> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAccessGroup", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // AccessGroup.META serializes on the serving side and deserializes
                            // here, so both ends use one codec for the reply.
                            result.done(AccessGroup.META.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // After the command byte only the request id and the raw long groupId follow.
                    dataOut.writeLong(groupId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(16)
                public ARFuture<UUID[]> getAllAccessedClients(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(16);
                    String[] argsNames = new String[]{ "uid" };
                    Object[] argsValues = new Object[]{ uid };
                    ARFuture<UUID[]> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAllAccessedClients", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // META_ARRAY_UUID must read the layout case 16 writes: a packed count
                            // followed by UUIDs encoded with META_UUID.
                            result.done(FastMeta.META_ARRAY_UUID.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(17)
                public ARFuture<Boolean> checkAccessForSendMessage2(UUID uid, UUID uid2) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(17);
                    // Hooks see the names uid1 and uid2 here, and case 17 passes the same names to
                    // its local hooks.
                    String[] argsNames = new String[]{ "uid1", "uid2" };
                    Object[] argsValues = new Object[]{ uid, uid2 };
                    ARFuture<Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("checkAccessForSendMessage2", result, argsNames, argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The reply is one Boolean byte written by case 17.
                            result.done(FastMeta.META_BOOLEAN.deserialize(context, in));
                        }
                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // Order matters: uid goes first and uid2 second, so swapping these lines would
                    // swap the arguments the serving side receives.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    FastMeta.META_UUID.serialize(context, uid2, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }


                @Override
                @Command(18)
                public void sendTelemetry(Telemetry telemetry) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(18);
                    String[] argsNames = new String[]{ "telemetry" };
                    Object[] argsValues = new Object[]{ telemetry };
                    context.invokeRemoteMethodAfter("sendTelemetry", null, argsNames, argsValues);
                    // The Telemetry value is the only field after the command byte.
                    Telemetry.META.serialize(context, telemetry, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

            };

        }


        @Override
        public void makeLocal(FastFutureContext serializeContext, DataIn in, AuthorizedApi localApi) {
            while(in.isReadable()) {
                byte commandId = in.readByte();
                switch(commandId) {

                    case 3: {
                        // Local calls are wrapped in invokeLocalMethodBefore and
                        // invokeLocalMethodAfter. The after hook gets null for one-way commands
                        // and the returned future otherwise.
                        byte id = in.readByte(); String[] argsNames = new String[]{"id"}; Object[] argsValues = new Object[]{id};
                        serializeContext.invokeLocalMethodBefore("backId", argsNames, argsValues);
                        localApi.backId(id);
                        serializeContext.invokeLocalMethodAfter("backId", null, argsNames, argsValues);
                    } break;
                    // A result reply to a call this side made through makeRemote. The request id
                    // is decoded with META_REQUEST_ID and looked up, and when no record matches no
                    // callback runs. The record's onDone reads the reply value from the same
                    // stream.
                    case 0: {
                        Integer requestId = FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                        FutureRec futureRec = serializeContext.getFuture(requestId);
                        if(futureRec != null)
                            futureRec.onDone(in);
                    } break;
                    // An error reply, routed the same way. The proxies' onError callbacks ignore
                    // the payload and fail with a generic AetherException.
                    case 1: {
                        Integer requestId = FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                        FutureRec futureRec = serializeContext.getFuture(requestId);
                        if(futureRec != null)
                            futureRec.onError(in);
                    } break;

                    case 4: {
                        // The request id is read as a plain int, matching writeInt in the proxy's
                        // ping.
                        int requestId = in.readInt(); long nextConnectMsDuration = in.readLong(); String[] argsNames = new String[]{"nextConnectMsDuration"}; Object[] argsValues = new Object[]{nextConnectMsDuration};
                        serializeContext.invokeLocalMethodBefore("ping", argsNames, argsValues);
                        // regLocalFuture is called after the before hook and before the local
                        // method runs, the same order used in every future-returning case.
                        serializeContext.regLocalFuture();
                        AFuture result = localApi.ping(nextConnectMsDuration);
                        serializeContext.invokeLocalMethodAfter("ping", result, argsNames, argsValues);
                        // On completion only the request id is sent back, because the future has
                        // no value.
                        result.to(() -> {
                            DataInOut data = new DataInOut();
                            serializeContext.sendResultToRemote(requestId);
                        });
                        // On failure only the request id goes back; the exception itself is not
                        // serialized, so the caller sees a generic error.
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;
                    case 5: {
                        // The uid is decoded before the stream, mirroring the order the proxy
                        // wrote them.
                        UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in); ClientApiStream stream = ClientApiStream.META.deserialize(serializeContext, in); String[] argsNames = new String[]{"uid", "stream"}; Object[] argsValues = new Object[]{uid, stream};
                        serializeContext.invokeLocalMethodBefore("client", argsNames, argsValues);
                        localApi.client(uid, stream);
                        serializeContext.invokeLocalMethodAfter("client", null, argsNames, argsValues);
                    } break;
                    case 6: {
                        // The Message is decoded with the same Message.META codec the proxy used
                        // to write it.
                        Message msg = Message.META.deserialize(serializeContext, in); String[] argsNames = new String[]{"msg"}; Object[] argsValues = new Object[]{msg};
                        serializeContext.invokeLocalMethodBefore("sendMessage", argsNames, argsValues);
                        localApi.sendMessage(msg);
                        serializeContext.invokeLocalMethodAfter("sendMessage", null, argsNames, argsValues);
                    } break;
                    case 7: {
                        // A decoded negative count throws before any element is read. Otherwise
                        // exactly that many Messages are decoded; a count of 0 gives an empty
                        // array passed to sendMessages.
                        int len0 = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        if (len0 < 0) throw new IllegalArgumentException("Negative array length: " + len0);
                        List<Message> msgList = new ArrayList<>();
                        for(int i = 0; i < len0; i++) msgList.add(Message.META.deserialize(serializeContext, in));
                        Message[] msg = msgList.toArray(new Message[0]);
                        String[] argsNames = new String[]{"msg"}; Object[] argsValues = new Object[]{msg};
                        serializeContext.invokeLocalMethodBefore("sendMessages", argsNames, argsValues);
                        localApi.sendMessages(msg);
                        serializeContext.invokeLocalMethodAfter("sendMessages", null, argsNames, argsValues);
                    } break;
                    case 8: {
                        // Fields are read in the proxy's order: request id, owner UUID, then the
                        // packed count for the uids array.
                        int requestId = in.readInt(); UUID owner = FastMeta.META_UUID.deserialize(serializeContext, in); int len0 = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        // A negative count is rejected here before the element loop runs.
                        if (len0 < 0) throw new IllegalArgumentException("Negative array length: " + len0);
                        List<UUID> uidsList = new ArrayList<>();
                        for(int i = 0; i < len0; i++) uidsList.add(FastMeta.META_UUID.deserialize(serializeContext, in));
                        UUID[] uids = uidsList.toArray(new UUID[0]); String[] argsNames = new String[]{"owner", "uids"}; Object[] argsValues = new Object[]{owner, uids};
                        serializeContext.invokeLocalMethodBefore("createAccessGroup", argsNames, argsValues);
                        serializeContext.regLocalFuture();
                        ARFuture<Long> result = localApi.createAccessGroup(owner, uids);
                        serializeContext.invokeLocalMethodAfter("createAccessGroup", result, argsNames, argsValues);
                        // The Long is unboxed by writeLong, so the local implementation must not
                        // complete the future with null.
                        result.to(value -> {
                            DataInOut data = new DataInOut();
                            data.writeLong(value);
                            serializeContext.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;
                    case 9: {
                        // Fields come in the proxy's order: request id, raw long groupId, then the
                        // UUID.
                        int requestId = in.readInt(); long groupId = in.readLong(); UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in); String[] argsNames = new String[]{"groupId", "uid"}; Object[] argsValues = new Object[]{groupId, uid};
                        serializeContext.invokeLocalMethodBefore("addToAccessGroup", argsNames, argsValues);
                        serializeContext.regLocalFuture();
                        ARFuture<Boolean> result = localApi.addToAccessGroup(groupId, uid);
                        serializeContext.invokeLocalMethodAfter("addToAccessGroup", result, argsNames, argsValues);
                        result.to(value -> {
                            DataInOut data = new DataInOut();
                            // Booleans travel as one byte, 1 for true and 0 for false; a null
                            // result would throw when unboxed.
                            data.writeByte(value ? 1 : 0);
                            serializeContext.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;
                    case 10: {
                        // Identical decoding to case 9; only the local method called differs.
                        int requestId = in.readInt(); long groupId = in.readLong(); UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in); String[] argsNames = new String[]{"groupId", "uid"}; Object[] argsValues = new Object[]{groupId, uid};
                        serializeContext.invokeLocalMethodBefore("removeFromAccessGroup", argsNames, argsValues);
                        serializeContext.regLocalFuture();
                        ARFuture<Boolean> result = localApi.removeFromAccessGroup(groupId, uid);
                        serializeContext.invokeLocalMethodAfter("removeFromAccessGroup", result, argsNames, argsValues);
                        result.to(value -> {
                            DataInOut data = new DataInOut();
                            data.writeByte(value ? 1 : 0);
                            serializeContext.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;
                    case 11: {
                        // Fields are the request id and the single UUID.
                        int requestId = in.readInt(); UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in); String[] argsNames = new String[]{"uid"}; Object[] argsValues = new Object[]{uid};
                        serializeContext.invokeLocalMethodBefore("checkAccessForSendMessage", argsNames, argsValues);
                        serializeContext.regLocalFuture();
                        AFuture result = localApi.checkAccessForSendMessage(uid);
                        serializeContext.invokeLocalMethodAfter("checkAccessForSendMessage", result, argsNames, argsValues);
                        // The local future has no value, so the reply carries only the request id.
                        result.to(() -> {
                            DataInOut data = new DataInOut();
                            serializeContext.sendResultToRemote(requestId);
                        });
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;
                    case 12: {
                        // Shorts are boxed into a list while reading and then copied into a
                        // primitive array; a count of 3 reads three readShort values and passes a
                        // three-element short[].
                        int len0 = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        if (len0 < 0) throw new IllegalArgumentException("Negative array length: " + len0);
                        List<Short> sidList = new ArrayList<>();
                        for(int i = 0; i < len0; i++) sidList.add(in.readShort());
                        short[] sid = new short[sidList.size()];
                        for(int i = 0; i < sid.length; i++) sid[i] = sidList.get(i);
                        String[] argsNames = new String[]{"sid"}; Object[] argsValues = new Object[]{sid};
                        serializeContext.invokeLocalMethodBefore("resolverServers", argsNames, argsValues);
                        localApi.resolverServers(sid);
                        serializeContext.invokeLocalMethodAfter("resolverServers", null, argsNames, argsValues);
                    } break;
                    case 13: {
                        // A packed count, then that many UUIDs, collected into an array for
                        // resolverClouds.
                        int len0 = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        if (len0 < 0) throw new IllegalArgumentException("Negative array length: " + len0);
                        List<UUID> uidsList = new ArrayList<>();
                        for(int i = 0; i < len0; i++) uidsList.add(FastMeta.META_UUID.deserialize(serializeContext, in));
                        UUID[] uids = uidsList.toArray(new UUID[0]); String[] argsNames = new String[]{"uids"}; Object[] argsValues = new Object[]{uids};
                        serializeContext.invokeLocalMethodBefore("resolverClouds", argsNames, argsValues);
                        localApi.resolverClouds(uids);
                        serializeContext.invokeLocalMethodAfter("resolverClouds", null, argsNames, argsValues);
                    } break;
                    case 14: {
                        // Fields are the request id and the single UUID.
                        int requestId = in.readInt(); UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in); String[] argsNames = new String[]{"uid"}; Object[] argsValues = new Object[]{uid};
                        serializeContext.invokeLocalMethodBefore("getAccessGroups", argsNames, argsValues);
                        serializeContext.regLocalFuture();
                        ARFuture<long[]> result = localApi.getAccessGroups(uid);
                        serializeContext.invokeLocalMethodAfter("getAccessGroups", result, argsNames, argsValues);
                        // The reply is a packed count then each long; the local future must not
                        // complete with a null array, since its length is read.
                        result.to(value -> {
                            DataInOut data = new DataInOut();
                            SerializerPackNumber.INSTANCE.put(data, value.length);
                            for (long el0 : value) {
                                data.writeLong(el0);
                            }
                            serializeContext.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;
                    case 15: {
                        // Fields are the request id and the raw long groupId.
                        int requestId = in.readInt(); long groupId = in.readLong(); String[] argsNames = new String[]{"groupId"}; Object[] argsValues = new Object[]{groupId};
                        serializeContext.invokeLocalMethodBefore("getAccessGroup", argsNames, argsValues);
                        serializeContext.regLocalFuture();
                        ARFuture<AccessGroup> result = localApi.getAccessGroup(groupId);
                        serializeContext.invokeLocalMethodAfter("getAccessGroup", result, argsNames, argsValues);
                        // The AccessGroup is serialized into its own buffer, which is then sent as
                        // the reply payload for this request id.
                        result.to(value -> {
                            DataInOut data = new DataInOut();
                            AccessGroup.META.serialize(serializeContext, value, data);
                            serializeContext.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;
                    case 16: {
                        // Fields are the request id and the single UUID.
                        int requestId = in.readInt(); UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in); String[] argsNames = new String[]{"uid"}; Object[] argsValues = new Object[]{uid};
                        serializeContext.invokeLocalMethodBefore("getAllAccessedClients", argsNames, argsValues);
                        serializeContext.regLocalFuture();
                        ARFuture<UUID[]> result = localApi.getAllAccessedClients(uid);
                        serializeContext.invokeLocalMethodAfter("getAllAccessedClients", result, argsNames, argsValues);
                        // The reply is a packed count then each UUID, the layout META_ARRAY_UUID
                        // reads on the calling side.
                        result.to(value -> {
                            DataInOut data = new DataInOut();
                            SerializerPackNumber.INSTANCE.put(data, value.length);
                            for (UUID el0 : value) {
                                FastMeta.META_UUID.serialize(serializeContext, el0, data);
                            }
                            serializeContext.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;
                    case 17: {
                        // The two UUIDs are read in the order the proxy wrote them and passed in
                        // that order.
                        int requestId = in.readInt(); UUID uid1 = FastMeta.META_UUID.deserialize(serializeContext, in); UUID uid2 = FastMeta.META_UUID.deserialize(serializeContext, in); String[] argsNames = new String[]{"uid1", "uid2"}; Object[] argsValues = new Object[]{uid1, uid2};
                        serializeContext.invokeLocalMethodBefore("checkAccessForSendMessage2", argsNames, argsValues);
                        serializeContext.regLocalFuture();
                        ARFuture<Boolean> result = localApi.checkAccessForSendMessage2(uid1, uid2);
                        serializeContext.invokeLocalMethodAfter("checkAccessForSendMessage2", result, argsNames, argsValues);
                        // One reply byte, 1 or 0, which the proxy decodes with META_BOOLEAN.
                        result.to(value -> {
                            DataInOut data = new DataInOut();
                            data.writeByte(value ? 1 : 0);
                            serializeContext.sendResultToRemote(requestId, data.toArray());
                        });
                        result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                    } break;

                    case 18: {
                        // One Telemetry value, decoded with the same codec the proxy used.
                        Telemetry telemetry = Telemetry.META.deserialize(serializeContext, in); String[] argsNames = new String[]{"telemetry"}; Object[] argsValues = new Object[]{telemetry};
                        serializeContext.invokeLocalMethodBefore("sendTelemetry", argsNames, argsValues);
                        localApi.sendTelemetry(telemetry);
                        serializeContext.invokeLocalMethodAfter("sendTelemetry", null, argsNames, argsValues);
                    } break;

                    default:
                        // Any byte without a case, including 2, stops decoding of this buffer with
                        // an exception.
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }
    };
}
