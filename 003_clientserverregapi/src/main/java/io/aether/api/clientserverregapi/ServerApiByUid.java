/*
 * Declares calls on a server picked by UUID (balance, position, parent, beneficiary, block state,
 * timestamps, access groups) and, in META, the code that carries these calls over a byte stream in
 * both directions. makeRemote builds a proxy whose methods write a command byte, a request id and
 * the arguments, register a FutureRec under that id, and return a pending future. makeLocal reads
 * such frames, runs the matching method on a local implementation, and answers through the context
 * with the request id plus the encoded value, or with an error that carries only the id. Replies
 * arriving under command bytes 0 and 1 are routed back to the registered FutureRec. Both halves
 * rely on the same command numbers and the same field order for each command, so a change on one
 * side needs the same change on the other.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.Cloud;
import io.aether.net.fastMeta.AetherException;
import io.aether.net.fastMeta.Command;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

import java.util.Date;
import java.util.UUID;

/**
 * API for managing a server identified by its UUID.
 * 
 * It provides methods for reading server state, blocking, parent and
 * beneficiary settings, and access group management.
 */
public interface ServerApiByUid {

    /**
     * Gets the current balance of the connected server.
     * 
     * @return ARFuture containing the balance
     */
    @Command(3)
    ARFuture<Long> getBalance();
    
    /**
     * Sets the parent (intermediary) server for this server's connections.
     * 
     * @param uid The UUID of the parent server to configure
     * @return AFuture that completes when the operation is done
     */
    @Command(4)
    AFuture setParent(UUID uid);

    /**
     * Blocks this server.
     * 
     * @return AFuture that completes when the block is added
     */
    @Command(5)
    AFuture block();
    
    /**
     * Gets the position of the connected server.
     * 
     * @return ARFuture containing the server's cloud
     */
    @Command(6)
    ARFuture<Cloud> getPosition();

    /**
     * Gets the parent (intermediary) server of this server.
     * 
     * @return ARFuture containing the parent server UUID
     */
    @Command(7)
    ARFuture<UUID> getParent();

    /**
     * Gets the beneficiary server ID for this server's connections.
     * 
     * @return ARFuture containing the beneficiary server UUID
     */
    @Command(8)
    ARFuture<UUID> getBeneficiary();

    /**
     * Sets the beneficiary server for this server's connections.
     * 
     * @param uid The beneficiary server UID
     * 
     * @return AFuture that completes when the update is done
     */
    @Command(9)
    AFuture setBeneficiary(UUID uid);

    /**
     * Gets the time when this server was blocked.
     * 
     * @return ARFuture containing the block timestamp
     */
    @Command(10)
    ARFuture<Date> getBlockTime();
    
    /**
     * Removes the block from this server.
     * 
     * @return AFuture that completes when the block is removed
     */
    @Command(11)
    AFuture unblock();

    /**
     * Gets the time when this server was created.
     * 
     * @return ARFuture containing the creation timestamp
     */
    @Command(12)
    ARFuture<Date> createTime();
    
    /**
     * Gets the time when this server was last online.
     * 
     * @return ARFuture containing the last online timestamp
     */
    @Command(13)
    ARFuture<Date> onlineTime();
    
    /**
     * Adds an access group to this server.
     * 
     * @param groupId The group identifier to add
     * @return ARFuture containing the result reported by the server
     */
    @Command(14)
    ARFuture<Boolean> addAccessGroup(long groupId);
    
    /**
     * Removes an access group from this server.
     * 
     * @param groupId The group identifier to remove
     * @return ARFuture containing the result reported by the server
     */
    @Command(15)
    ARFuture<Boolean> removeAccessGroup(long groupId);
    
    // Meta API implementation

    FastMetaApi<ServerApiByUid, ServerApiByUidRemote> META = new FastMetaApi<ServerApiByUid, ServerApiByUidRemote>() {
        // Decodes a stream holding any number of back-to-back frames and runs each one against
        // api. A frame is one command byte followed by fields whose layout depends on that byte.
        // Because the loop reads fields in place, each case must consume exactly the bytes its
        // frame holds, or the next command byte is read from the middle of a field.
        @Override
        public void makeLocal(FastFutureContext context, DataIn in, ServerApiByUid api) {
            // Stops only when no readable bytes are left, so an empty stream does nothing and a
            // stream with three frames runs three commands in order.
            while (in.isReadable()) {
                // Command bytes 0 and 1 are replies to calls this side made. Bytes 3 to 15 are
                // incoming calls, numbered the same as the @Command values on the interface
                // methods and written by the matching proxy method in makeRemote.
                byte commandId = in.readByte();
                switch (commandId) {
                    // A successful reply: the request id is decoded with the request-id codec, and
                    // the rest of the frame is the encoded return value.
                    case (byte) 0: {
                        Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(context, in);
                        // Looks up the FutureRec that a proxy method registered under this id with
                        // regFuture before it sent its call.
                        FutureRec futureRec = context.getFuture(requestId);

                        // A null record means no pending call matches the id, and no future is
                        // completed.
                        if (futureRec != null) {
                            // The record reads its own result bytes from the same stream, so the
                            // proxy's onDone must decode exactly the type the answering side
                            // wrote, for example one long for getBalance or a UUID for getParent.
                            futureRec.onDone(in);
                        }
                        break;
                    }
                    // An error reply: the id lookup is the same as in case 0, but the record's
                    // onError is called. In every proxy method here, that fails the caller's
                    // future with an AetherException.
                    case (byte) 1: {
                        Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);

                        if (futureRec != null) {
                            futureRec.onError(in);
                        }
                        break;
                    }
                    // Incoming getBalance call. Like every incoming call here, the frame carries a
                    // plain int request id first and then the arguments in declaration order; this
                    // command has none.
                    case (byte) 3: {
                        // The id is kept only to echo back in the reply. The reply lambdas below
                        // capture it, and they may run later, when the future completes.
                        int requestId = in.readInt();
                        // Parallel arrays of parameter names and values handed to the before and
                        // after hooks; both are empty because getBalance has no parameters.
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        // Runs the context's hook before the implementation is called, passing the
                        // method name and its arguments.
                        context.invokeLocalMethodBefore("getBalance", argsNames, argsValues);
                        // In every incoming case this call sits between the before hook and the
                        // implementation call; keep that order when adding a command.
                        context.regLocalFuture();
                        ARFuture<Long> result = api.getBalance();
                        // The after hook receives the future returned by the implementation, which
                        // may still be pending at this point.
                        context.invokeLocalMethodAfter("getBalance", result, argsNames, argsValues);
                        // A reply goes back when the future completes, with a value or an error. It echoes
                        // the caller's request id so the other side can match it to its registered
                        // FutureRec.
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            // The balance is written as one long, and the proxy's onDone for
                            // command 3 reads it back with FastMeta.META_LONG, so both sides must
                            // keep the same encoding. A balance of 42 goes out as the long 42 in
                            // the result payload.
                            data.writeLong(value);
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        // On failure only the request id is sent, with no payload, so the caller
                        // cannot learn the cause; its proxy turns this into a generic
                        // AetherException.
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming setParent: the int request id is followed by one UUID decoded with
                    // FastMeta.META_UUID. This matches the proxy, which writes the id and then
                    // serializes uid with the same codec.
                    case (byte) 4: {
                        int requestId = in.readInt();
                        UUID uid = (UUID) FastMeta.META_UUID.deserialize(context, in);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("setParent", argsNames, argsValues);
                        context.regLocalFuture();
                        AFuture result = api.setParent(uid);
                        context.invokeLocalMethodAfter("setParent", result, argsNames, argsValues);
                        // setParent yields a plain AFuture, so the success reply holds just the
                        // request id and no value; the proxy's onDone completes its future without
                        // reading anything.
                        result.to(() -> {
                            DataInOut data = new DataInOut();
                            context.sendResultToRemote(requestId);
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming block: no arguments, and a success reply with no value, like
                    // setParent.
                    case (byte) 5: {
                        int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("block", argsNames, argsValues);
                        context.regLocalFuture();
                        AFuture result = api.block();
                        context.invokeLocalMethodAfter("block", result, argsNames, argsValues);
                        result.to(() -> {
                            DataInOut data = new DataInOut();
                            context.sendResultToRemote(requestId);
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming getPosition: no arguments; the Cloud result is encoded with
                    // Cloud.META.
                    case (byte) 6: {
                        int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getPosition", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Cloud> result = api.getPosition();
                        context.invokeLocalMethodAfter("getPosition", result, argsNames, argsValues);
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            // Cloud.META is the codec on both sides: here it serializes into the
                            // reply buffer, and the proxy's onDone deserializes with it.
                            Cloud.META.serialize(context, value, data);
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming getParent: no arguments; the UUID reply is encoded with
                    // FastMeta.META_UUID, which the proxy also uses to decode it.
                    case (byte) 7: {
                        int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getParent", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<UUID> result = api.getParent();
                        context.invokeLocalMethodAfter("getParent", result, argsNames, argsValues);
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            FastMeta.META_UUID.serialize(context, value, data);
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming getBeneficiary: framed exactly like getParent, differing only in
                    // the command byte and the implementation method called.
                    case (byte) 8: {
                        int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getBeneficiary", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<UUID> result = api.getBeneficiary();
                        context.invokeLocalMethodAfter("getBeneficiary", result, argsNames, argsValues);
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            FastMeta.META_UUID.serialize(context, value, data);
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming setBeneficiary: the same layout as setParent, an int request id
                    // followed by one UUID, and a success reply with no value.
                    case (byte) 9: {
                        int requestId = in.readInt();
                        UUID uid = (UUID) FastMeta.META_UUID.deserialize(context, in);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("setBeneficiary", argsNames, argsValues);
                        context.regLocalFuture();
                        AFuture result = api.setBeneficiary(uid);
                        context.invokeLocalMethodAfter("setBeneficiary", result, argsNames, argsValues);
                        result.to(() -> {
                            DataInOut data = new DataInOut();
                            context.sendResultToRemote(requestId);
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming getBlockTime: no arguments; the Date result is turned into a long
                    // before sending.
                    case (byte) 10: {
                        int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getBlockTime", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Date> result = api.getBlockTime();
                        context.invokeLocalMethodAfter("getBlockTime", result, argsNames, argsValues);
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            // Sends the Date as its millisecond count from Date.getTime, so a Date
                            // 1500 ms past the epoch goes out as the long 1500. The proxy decodes
                            // it with FastMeta.META_DATE, so this long form and that codec must
                            // agree.
                            data.writeLong(value.getTime());
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming unblock: no arguments, and a success reply with no value.
                    case (byte) 11: {
                        int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("unblock", argsNames, argsValues);
                        context.regLocalFuture();
                        AFuture result = api.unblock();
                        context.invokeLocalMethodAfter("unblock", result, argsNames, argsValues);
                        result.to(() -> {
                            DataInOut data = new DataInOut();
                            context.sendResultToRemote(requestId);
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming createTime: handled the same way as getBlockTime, with the Date
                    // replied as its millisecond long.
                    case (byte) 12: {
                        int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("createTime", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Date> result = api.createTime();
                        context.invokeLocalMethodAfter("createTime", result, argsNames, argsValues);
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            data.writeLong(value.getTime());
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming onlineTime: handled the same way as getBlockTime and createTime.
                    case (byte) 13: {
                        int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("onlineTime", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Date> result = api.onlineTime();
                        context.invokeLocalMethodAfter("onlineTime", result, argsNames, argsValues);
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            data.writeLong(value.getTime());
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming addAccessGroup: the argument is a raw long read right after the
                    // request id, and the proxy writes it with writeLong in the same position. For
                    // addAccessGroup(7) the frame is byte 14, the int id, then the long 7.
                    case (byte) 14: {
                        int requestId = in.readInt();
                        long groupId = in.readLong();
                        String[] argsNames = new String[]{"groupId"};
                        Object[] argsValues = new Object[]{groupId};
                        context.invokeLocalMethodBefore("addAccessGroup", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Boolean> result = api.addAccessGroup(groupId);
                        context.invokeLocalMethodAfter("addAccessGroup", result, argsNames, argsValues);
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            // The Boolean is sent as one byte, 1 for true and 0 for false; the
                            // proxy reads it with FastMeta.META_BOOLEAN.
                            data.writeByte(value ? (byte) 1 : (byte) 0);
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Incoming removeAccessGroup: the same frame and reply shape as
                    // addAccessGroup, under command byte 15.
                    case (byte) 15: {
                        int requestId = in.readInt();
                        long groupId = in.readLong();
                        String[] argsNames = new String[]{"groupId"};
                        Object[] argsValues = new Object[]{groupId};
                        context.invokeLocalMethodBefore("removeAccessGroup", argsNames, argsValues);
                        context.regLocalFuture();
                        ARFuture<Boolean> result = api.removeAccessGroup(groupId);
                        context.invokeLocalMethodAfter("removeAccessGroup", result, argsNames, argsValues);
                        result.to((value) -> {
                            DataInOut data = new DataInOut();
                            data.writeByte(value ? (byte) 1 : (byte) 0);
                            context.sendResultToRemote(requestId, data.toArray());
                            return;
                        });
                        result.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    // Any other byte, including 2, which has no case, ends decoding with an
                    // exception. Frames still in the stream after it are not processed, and calls
                    // already started by earlier frames are not undone.
                    default:
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        // Builds a proxy bound to context whose methods turn each call into an outgoing frame and
        // return a future. That future is settled when a reply carrying its request id is matched
        // to its FutureRec through the context, as makeLocal does for command bytes 0 and 1.
        @Override
        public ServerApiByUidRemote makeRemote(FastFutureContext context) {
            return new ServerApiByUidRemote() {
                // Hands flushing to the context, passing sendFuture through unchanged.
                public void flush(AFuture sendFuture) {
                    context.flush(sendFuture);
                }

                // Exposes the context the proxy was built with, the same one every method below
                // registers futures on and sends through.
                public FastFutureContext getFastMetaContext() {
                    return context;
                }

                // Outgoing getBalance: the pattern all the proxy methods follow, differing only in
                // command byte, argument encoding and result decoding.
                @Override
                @Command(3)
                public ARFuture<Long> getBalance() {
                    DataInOut dataOut = new DataInOut();
                    // The command byte must equal the case number makeLocal uses for getBalance
                    // and the @Command value above.
                    dataOut.writeByte((byte) 3);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    // Returned to the caller at once; only the FutureRec below completes or fails
                    // it.
                    ARFuture<Long> result = ARFuture.make();
                    // This hook runs before the request is registered or sent, so it sees the
                    // future while still pending, together with the call's arguments.
                    context.invokeRemoteMethodAfter("getBalance", result, argsNames, argsValues);

                    // Registering first yields the request id that goes into the frame. The record
                    // must exist before the frame is sent so that a reply under that id finds it
                    // through getFuture.
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // Reads the balance from the reply payload with FastMeta.META_LONG,
                            // the counterpart of writeLong on the answering side.
                            result.done((Long) FastMeta.META_LONG.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            // The error reply carries no details, so every failure maps to the
                            // same AetherException message.
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // The id goes right after the command byte, which is where makeLocal reads it
                    // with readInt.
                    dataOut.writeInt(requestId);
                    // Sends the finished frame; nothing is written to dataOut after this.
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing setParent: the UUID argument follows the request id.
                @Override
                @Command(4)
                public AFuture setParent(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 4);
                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("setParent", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done();
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // Serialized after the id because makeLocal decodes the id first and then the
                    // UUID; swapping them breaks decoding of this frame and of every frame after
                    // it.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing block: no arguments, so the frame is just the command byte and the id.
                @Override
                @Command(5)
                public AFuture block() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 5);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("block", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done();
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing getPosition: the reply payload is decoded with Cloud.META.
                @Override
                @Command(6)
                public ARFuture<Cloud> getPosition() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 6);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    ARFuture<Cloud> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getPosition", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((Cloud) Cloud.META.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing getParent: the reply is decoded as a UUID with FastMeta.META_UUID.
                @Override
                @Command(7)
                public ARFuture<UUID> getParent() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 7);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    ARFuture<UUID> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getParent", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((UUID) FastMeta.META_UUID.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing getBeneficiary: the same as getParent, under command byte 8.
                @Override
                @Command(8)
                public ARFuture<UUID> getBeneficiary() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 8);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    ARFuture<UUID> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getBeneficiary", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((UUID) FastMeta.META_UUID.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing setBeneficiary: framed like setParent, with the UUID serialized after
                // the id, under command byte 9.
                @Override
                @Command(9)
                public AFuture setBeneficiary(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 9);
                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("setBeneficiary", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done();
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

                // Outgoing getBlockTime: the answering side sends the time as a long of
                // milliseconds, and it is decoded here with FastMeta.META_DATE.
                @Override
                @Command(10)
                public ARFuture<Date> getBlockTime() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 10);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    ARFuture<Date> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getBlockTime", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((Date) FastMeta.META_DATE.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing unblock: no arguments and no reply value; onDone just completes the
                // future.
                @Override
                @Command(11)
                public AFuture unblock() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 11);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("unblock", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done();
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing createTime: the reply is decoded as in getBlockTime, under command byte
                // 12.
                @Override
                @Command(12)
                public ARFuture<Date> createTime() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 12);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    ARFuture<Date> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("createTime", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((Date) FastMeta.META_DATE.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing onlineTime: the same as createTime, under command byte 13.
                @Override
                @Command(13)
                public ARFuture<Date> onlineTime() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 13);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    ARFuture<Date> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("onlineTime", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((Date) FastMeta.META_DATE.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing addAccessGroup: one long argument and a Boolean reply decoded with
                // FastMeta.META_BOOLEAN, where the answering side sends byte 1 for true and 0 for
                // false.
                @Override
                @Command(14)
                public ARFuture<Boolean> addAccessGroup(long groupId) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 14);
                    String[] argsNames = new String[]{"groupId"};
                    Object[] argsValues = new Object[]{groupId};
                    ARFuture<Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("addAccessGroup", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((Boolean) FastMeta.META_BOOLEAN.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // Written as a raw long after the id, matching the readLong that makeLocal
                    // does right after readInt.
                    dataOut.writeLong(groupId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                // Outgoing removeAccessGroup: the same frame and reply as addAccessGroup, with
                // command byte 15.
                @Override
                @Command(15)
                public ARFuture<Boolean> removeAccessGroup(long groupId) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte((byte) 15);
                    String[] argsNames = new String[]{"groupId"};
                    Object[] argsValues = new Object[]{groupId};
                    ARFuture<Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("removeAccessGroup", result, argsNames, argsValues);

                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((Boolean) FastMeta.META_BOOLEAN.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // The long goes in the same place as in addAccessGroup, right after the
                    // request id.
                    dataOut.writeLong(groupId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }
            };
        }
    };
}
