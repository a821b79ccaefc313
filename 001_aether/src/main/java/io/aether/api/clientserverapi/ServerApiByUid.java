/*
 * Declares seventeen void operations and a META codec that carries them over a MetaContext as one
 * command byte followed by the operation's arguments. On the sending side, makeRemote returns a
 * proxy. Each proxy method writes its command byte and arguments into a fresh buffer, calls the
 * context's remote hook, and hands the buffer to the context as a LazyPacket. On the receiving
 * side, makeLocal reads commands back to back from a DataIn, rebuilds each argument object, and
 * calls the matching Arguments overload on the context's local API between a before hook and an
 * after hook. The command numbers 3 to 19 and the argument encodings must stay identical across
 * makeLocal, makeRemote and isValidCommand, or the two ends will decode each other's bytes as the
 * wrong operation.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;

import java.util.Arrays;
import java.util.UUID;

/**
 * Each operation has a plain form that implementations provide and an Arguments-object form whose
 * default body unpacks the object and forwards to the plain form. The decoder in META calls only
 * the Arguments forms, so overriding one of them lets an implementation see incoming commands
 * before the plain form does.
 */
public interface ServerApiByUid {

    /**
     * Command 3; nothing but the command byte goes on the wire.
     */
    void getBalance();

    /**
     * The argument object carries no data, and the default just forwards; every decoded command 3
     * takes this path.
     */
    default void getBalance(ServerApiByUidGetBalanceArguments arguments) {
        getBalance();
    }

    /**
     * Command 4; uid is written with FastMeta.META_UUID when sent and read back with the same
     * codec on receipt.
     */
    void setParent(UUID uid);

    /**
     * Unwraps the uid read by the decoder; a null arguments object would throw here, but case 4 of
     * makeLocal always constructs one.
     */
    default void setParent(ServerApiByUidSetParentArguments arguments) {
        setParent(arguments.getUid());
    }

    /**
     * Command 5, no payload; the codec treats it as independent of unblock, which is command 11.
     */
    void block();

    default void block(ServerApiByUidBlockArguments arguments) {
        block();
    }

    /**
     * Command 6, no payload.
     */
    void getPosition();

    default void getPosition(ServerApiByUidGetPositionArguments arguments) {
        getPosition();
    }

    /**
     * Command 7, no payload; only setParent (command 4) carries a uid.
     */
    void getParent();

    default void getParent(ServerApiByUidGetParentArguments arguments) {
        getParent();
    }

    /**
     * Command 8, no payload.
     */
    void getBeneficiary();

    default void getBeneficiary(ServerApiByUidGetBeneficiaryArguments arguments) {
        getBeneficiary();
    }

    /**
     * Command 9; same single-UUID layout as setParent, told apart only by the command byte.
     */
    void setBeneficiary(UUID uid);

    default void setBeneficiary(ServerApiByUidSetBeneficiaryArguments arguments) {
        setBeneficiary(arguments.getUid());
    }

    /**
     * Command 10, no payload.
     */
    void getBlockTime();

    default void getBlockTime(ServerApiByUidGetBlockTimeArguments arguments) {
        getBlockTime();
    }

    /**
     * Command 11, no payload.
     */
    void unblock();

    default void unblock(ServerApiByUidUnblockArguments arguments) {
        unblock();
    }

    /**
     * Command 12, no payload.
     */
    void createTime();

    default void createTime(ServerApiByUidCreateTimeArguments arguments) {
        createTime();
    }

    /**
     * Command 13, no payload.
     */
    void onlineTime();

    default void onlineTime(ServerApiByUidOnlineTimeArguments arguments) {
        onlineTime();
    }

    /**
     * Command 14; groupId travels as one UUID through FastMeta.META_UUID.
     */
    void addAccessGroup(UUID groupId);

    default void addAccessGroup(ServerApiByUidAddAccessGroupArguments arguments) {
        addAccessGroup(arguments.getGroupId());
    }

    /**
     * Command 15; same layout as addAccessGroup, so only the command byte distinguishes adding
     * from removing.
     */
    void removeAccessGroup(UUID groupId);

    default void removeAccessGroup(ServerApiByUidRemoveAccessGroupArguments arguments) {
        removeAccessGroup(arguments.getGroupId());
    }

    /**
     * Command 16; limit goes out with writeInt and comes back with readInt, so any int value,
     * negative ones included, passes through the codec without a range check.
     */
    void setMsgQueueLimit(int limit);

    default void setMsgQueueLimit(ServerApiByUidSetMsgQueueLimitArguments arguments) {
        setMsgQueueLimit(arguments.getLimit());
    }

    /**
     * Command 17; seconds uses the same int encoding as limit and is likewise passed through
     * unchecked.
     */
    void setMsgTimeLimit(int seconds);

    default void setMsgTimeLimit(ServerApiByUidSetMsgTimeLimitArguments arguments) {
        setMsgTimeLimit(arguments.getSeconds());
    }

    /**
     * Command 18; the array is sent as a packed length followed by one writeShort per element. An
     * empty array is therefore just the length, and the proxy reads sids.length, so the array must
     * not be null.
     */
    void addServersToCloud(short[] sids);

    default void addServersToCloud(ServerApiByUidAddServersToCloudArguments arguments) {
        addServersToCloud(arguments.getSids());
    }

    /**
     * Command 19; same array layout as addServersToCloud.
     */
    void removeServersFromCloud(short[] sids);

    default void removeServersFromCloud(ServerApiByUidRemoveServersFromCloudArguments arguments) {
        removeServersFromCloud(arguments.getSids());
    }

    /**
     * The anonymous codec has no fields; all per-connection state lives in the MetaContext passed
     * to each method, so this one instance can be used with any context.
     */
    FastMetaApi<ServerApiByUid, ServerApiByUidRemote> META = new FastMetaApi<ServerApiByUid, ServerApiByUidRemote>() {

        @Override
        public void makeLocal(MetaContext context, DataIn dataIn) {
            // The cast assumes the context's local API is a ServerApiByUid; otherwise a
            // ClassCastException stops decoding before any command runs.
            ServerApiByUid localApi = (ServerApiByUid) context.getLocalApi();
            // One input may hold several commands back to back. Each case must consume exactly its
            // own argument bytes, or the next command byte is read from the wrong position.
            while (dataIn.isReadable()) {
                // A single signed byte selects the command, using the same numbers the proxy
                // writes and isValidCommand accepts.
                byte commandId = dataIn.readByte();
                switch (commandId) {
                    case 3:
                    {
                        ServerApiByUidGetBalanceArguments arguments = new ServerApiByUidGetBalanceArguments();
                        // Commands without arguments still pass empty name and value arrays, so
                        // the hooks always receive parallel arrays of equal length.
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        // The before hook gets the method name and decoded argument values before
                        // the local API runs. The after hook receives null as the result because
                        // every operation here is void.
                        context.invokeLocalMethodBefore("getBalance", argsNames, argsValues);
                        localApi.getBalance(arguments);
                        context.invokeLocalMethodAfter("getBalance", null, argsNames, argsValues);
                        break;
                    }
                    case 4:
                    {
                        // The UUID is decoded through the context so that it mirrors
                        // META_UUID.serialize on the sending side.
                        UUID uid =  FastMeta.META_UUID.deserialize(context, dataIn);
                        ServerApiByUidSetParentArguments arguments = new ServerApiByUidSetParentArguments(uid);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("setParent", argsNames, argsValues);
                        localApi.setParent(arguments);
                        context.invokeLocalMethodAfter("setParent", null, argsNames, argsValues);
                        break;
                    }
                    case 5:
                    {
                        ServerApiByUidBlockArguments arguments = new ServerApiByUidBlockArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("block", argsNames, argsValues);
                        localApi.block(arguments);
                        context.invokeLocalMethodAfter("block", null, argsNames, argsValues);
                        break;
                    }
                    case 6:
                    {
                        ServerApiByUidGetPositionArguments arguments = new ServerApiByUidGetPositionArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getPosition", argsNames, argsValues);
                        localApi.getPosition(arguments);
                        context.invokeLocalMethodAfter("getPosition", null, argsNames, argsValues);
                        break;
                    }
                    case 7:
                    {
                        ServerApiByUidGetParentArguments arguments = new ServerApiByUidGetParentArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getParent", argsNames, argsValues);
                        localApi.getParent(arguments);
                        context.invokeLocalMethodAfter("getParent", null, argsNames, argsValues);
                        break;
                    }
                    case 8:
                    {
                        ServerApiByUidGetBeneficiaryArguments arguments = new ServerApiByUidGetBeneficiaryArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getBeneficiary", argsNames, argsValues);
                        localApi.getBeneficiary(arguments);
                        context.invokeLocalMethodAfter("getBeneficiary", null, argsNames, argsValues);
                        break;
                    }
                    case 9:
                    {
                        // Same UUID decoding as case 4; the argument name stays "uid" so the hooks
                        // see the same name the proxy reports.
                        UUID uid =  FastMeta.META_UUID.deserialize(context, dataIn);
                        ServerApiByUidSetBeneficiaryArguments arguments = new ServerApiByUidSetBeneficiaryArguments(uid);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("setBeneficiary", argsNames, argsValues);
                        localApi.setBeneficiary(arguments);
                        context.invokeLocalMethodAfter("setBeneficiary", null, argsNames, argsValues);
                        break;
                    }
                    case 10:
                    {
                        ServerApiByUidGetBlockTimeArguments arguments = new ServerApiByUidGetBlockTimeArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getBlockTime", argsNames, argsValues);
                        localApi.getBlockTime(arguments);
                        context.invokeLocalMethodAfter("getBlockTime", null, argsNames, argsValues);
                        break;
                    }
                    case 11:
                    {
                        ServerApiByUidUnblockArguments arguments = new ServerApiByUidUnblockArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("unblock", argsNames, argsValues);
                        localApi.unblock(arguments);
                        context.invokeLocalMethodAfter("unblock", null, argsNames, argsValues);
                        break;
                    }
                    case 12:
                    {
                        ServerApiByUidCreateTimeArguments arguments = new ServerApiByUidCreateTimeArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("createTime", argsNames, argsValues);
                        localApi.createTime(arguments);
                        context.invokeLocalMethodAfter("createTime", null, argsNames, argsValues);
                        break;
                    }
                    case 13:
                    {
                        ServerApiByUidOnlineTimeArguments arguments = new ServerApiByUidOnlineTimeArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("onlineTime", argsNames, argsValues);
                        localApi.onlineTime(arguments);
                        context.invokeLocalMethodAfter("onlineTime", null, argsNames, argsValues);
                        break;
                    }
                    case 14:
                    {
                        // groupId is decoded exactly like the uid in cases 4 and 9; the hooks are
                        // told apart only by method name.
                        UUID groupId =  FastMeta.META_UUID.deserialize(context, dataIn);
                        ServerApiByUidAddAccessGroupArguments arguments = new ServerApiByUidAddAccessGroupArguments(groupId);
                        String[] argsNames = new String[]{"groupId"};
                        Object[] argsValues = new Object[]{groupId};
                        context.invokeLocalMethodBefore("addAccessGroup", argsNames, argsValues);
                        localApi.addAccessGroup(arguments);
                        context.invokeLocalMethodAfter("addAccessGroup", null, argsNames, argsValues);
                        break;
                    }
                    case 15:
                    {
                        UUID groupId =  FastMeta.META_UUID.deserialize(context, dataIn);
                        ServerApiByUidRemoveAccessGroupArguments arguments = new ServerApiByUidRemoveAccessGroupArguments(groupId);
                        String[] argsNames = new String[]{"groupId"};
                        Object[] argsValues = new Object[]{groupId};
                        context.invokeLocalMethodBefore("removeAccessGroup", argsNames, argsValues);
                        localApi.removeAccessGroup(arguments);
                        context.invokeLocalMethodAfter("removeAccessGroup", null, argsNames, argsValues);
                        break;
                    }
                    case 16:
                    {
                        // readInt must match the proxy's writeInt byte for byte; limit is handed
                        // on without any range check.
                        int limit =  dataIn.readInt();
                        ServerApiByUidSetMsgQueueLimitArguments arguments = new ServerApiByUidSetMsgQueueLimitArguments(limit);
                        String[] argsNames = new String[]{"limit"};
                        Object[] argsValues = new Object[]{limit};
                        context.invokeLocalMethodBefore("setMsgQueueLimit", argsNames, argsValues);
                        localApi.setMsgQueueLimit(arguments);
                        context.invokeLocalMethodAfter("setMsgQueueLimit", null, argsNames, argsValues);
                        break;
                    }
                    case 17:
                    {
                        // Same fixed int decoding as case 16.
                        int seconds =  dataIn.readInt();
                        ServerApiByUidSetMsgTimeLimitArguments arguments = new ServerApiByUidSetMsgTimeLimitArguments(seconds);
                        String[] argsNames = new String[]{"seconds"};
                        Object[] argsValues = new Object[]{seconds};
                        context.invokeLocalMethodBefore("setMsgTimeLimit", argsNames, argsValues);
                        localApi.setMsgTimeLimit(arguments);
                        context.invokeLocalMethodAfter("setMsgTimeLimit", null, argsNames, argsValues);
                        break;
                    }
                    case 18:
                    {
                        // The element count arrives as a packed number, matching
                        // SerializerPackNumber on the sending side, and is converted to int.
                        int arraySize =  DeserializerPackNumber.INSTANCE.put(dataIn).intValue();
                        // A real array length is never negative, so a negative count drops the
                        // connection instead of letting the loop run with a bad size.
                        if (arraySize < 0) {
                            throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                        }
                        // Starts with at most 16 slots, so a large claimed count alone does not
                        // allocate a large array up front; storage grows only as elements are
                        // actually read.
                        short[] sids = new short[Math.min(arraySize, 16)];
                        for(int i = 0; i < arraySize; i++) {
                            // A full array doubles in size, capped at arraySize. Using 2L keeps
                            // the doubling in long so it cannot overflow int, and the cast is safe
                            // because the minimum never exceeds arraySize. For example, with 40
                            // elements the array starts at 16 slots, grows to 32 at i=16, then to
                            // 40 at i=32, so the final length equals the count.
                            if (i == sids.length) {
                                sids = Arrays.copyOf(sids, (int) Math.min(arraySize, 2L * sids.length));
                            }
                            // Each element is a plain readShort, mirroring the proxy's writeShort
                            // loop.
                            sids[i] =  dataIn.readShort();
                        }
                        // After the loop, the array length equals arraySize with no spare slots; a
                        // count of 0 yields an empty array.
                        ServerApiByUidAddServersToCloudArguments arguments = new ServerApiByUidAddServersToCloudArguments(sids);
                        String[] argsNames = new String[]{"sids"};
                        Object[] argsValues = new Object[]{sids};
                        context.invokeLocalMethodBefore("addServersToCloud", argsNames, argsValues);
                        localApi.addServersToCloud(arguments);
                        context.invokeLocalMethodAfter("addServersToCloud", null, argsNames, argsValues);
                        break;
                    }
                    case 19:
                    {
                        // Same bounded-growth decoding as case 18; the two cases must stay in step
                        // with their own proxy methods.
                        int arraySize =  DeserializerPackNumber.INSTANCE.put(dataIn).intValue();
                        if (arraySize < 0) {
                            throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                        }
                        // Same 16-slot starting cap as case 18; with a count of 5, the array is
                        // allocated at 5 and never grows.
                        short[] sids = new short[Math.min(arraySize, 16)];
                        for(int i = 0; i < arraySize; i++) {
                            if (i == sids.length) {
                                sids = Arrays.copyOf(sids, (int) Math.min(arraySize, 2L * sids.length));
                            }
                            sids[i] =  dataIn.readShort();
                        }
                        ServerApiByUidRemoveServersFromCloudArguments arguments = new ServerApiByUidRemoveServersFromCloudArguments(sids);
                        String[] argsNames = new String[]{"sids"};
                        Object[] argsValues = new Object[]{sids};
                        context.invokeLocalMethodBefore("removeServersFromCloud", argsNames, argsValues);
                        localApi.removeServersFromCloud(arguments);
                        context.invokeLocalMethodAfter("removeServersFromCloud", null, argsNames, argsValues);
                        break;
                    }
                    default:
                    {
                        // Any byte outside 3..19 drops the connection, and commands after it in
                        // the same input are not decoded.
                        throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                    }
                }
                // If a command switched the local API, the rest of the input belongs to the new one
                FastMetaApi<?,?> switchedMeta = context.applyLocalApiSwitch();
                // Returning after the handoff stops this loop, so no later byte is decoded with
                // this interface's command table.
                if(switchedMeta != null) {
                    // Forwards only when bytes remain; a switch on the final command simply ends
                    // decoding.
                    if(dataIn.isReadable()) switchedMeta.makeLocal(context, dataIn);
                    return;
                }
            }
        }

        @Override
        public ServerApiByUidRemote makeRemote(MetaContext context) {
            // Each call builds a new proxy bound to the given context; apart from that reference,
            // the proxy holds no state.
            return new ServerApiByUidRemote() {

                @Override
                public MetaContext getFastMetaContext() {
                    // Returns the bound context, which is also where every proxy method sends its
                    // packet.
                    return context;
                }

                @Override
                public void getBalance() {
                    // A fresh buffer per call keeps each command's bytes separate, and it is
                    // filled completely before being handed to the context.
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(3);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    // The remote hook runs after the command byte is buffered but before
                    // sendToRemote, with null as the result since nothing is returned.
                    context.invokeRemoteMethodAfter("getBalance", null, argsNames, argsValues);
                    // The packet is lazy: size and serialize read the captured buffer whenever the
                    // context asks, so the buffer must not be written after this point.
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            // Copies the whole buffered command into the output the context
                            // supplies.
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void setParent(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    // Same layout case 4 reads: the command byte, then the UUID.
                    dataOut.writeByte(4);
                    String[] argsNames = new String[]{"uid",};
                    Object[] argsValues = new Object[]{uid};
                    // For commands with arguments, the hook runs before the arguments are
                    // serialized, so it sees the values while the buffer still holds only the
                    // command byte.
                    context.invokeRemoteMethodAfter("setParent", null, argsNames, argsValues);
                    // Uses the context-aware UUID codec that case 4 reads with.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void block() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(5);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("block", null, argsNames, argsValues);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void getPosition() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(6);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("getPosition", null, argsNames, argsValues);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void getParent() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(7);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("getParent", null, argsNames, argsValues);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void getBeneficiary() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(8);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("getBeneficiary", null, argsNames, argsValues);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void setBeneficiary(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    // The same UUID layout as setParent; only this byte (9) tells the receiver
                    // which field to set.
                    dataOut.writeByte(9);
                    String[] argsNames = new String[]{"uid",};
                    Object[] argsValues = new Object[]{uid};
                    context.invokeRemoteMethodAfter("setBeneficiary", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void getBlockTime() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(10);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("getBlockTime", null, argsNames, argsValues);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void unblock() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(11);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("unblock", null, argsNames, argsValues);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void createTime() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(12);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("createTime", null, argsNames, argsValues);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void onlineTime() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(13);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    context.invokeRemoteMethodAfter("onlineTime", null, argsNames, argsValues);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void addAccessGroup(UUID groupId) {
                    DataInOut dataOut = new DataInOut();
                    // Byte 14 must match case 14 in makeLocal and isValidCommand.
                    dataOut.writeByte(14);
                    String[] argsNames = new String[]{"groupId",};
                    Object[] argsValues = new Object[]{groupId};
                    context.invokeRemoteMethodAfter("addAccessGroup", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, groupId, dataOut);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void removeAccessGroup(UUID groupId) {
                    DataInOut dataOut = new DataInOut();
                    // Byte 15 pairs with case 15 in the decoder, which reads one UUID after it.
                    dataOut.writeByte(15);
                    String[] argsNames = new String[]{"groupId",};
                    Object[] argsValues = new Object[]{groupId};
                    context.invokeRemoteMethodAfter("removeAccessGroup", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, groupId, dataOut);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void setMsgQueueLimit(int limit) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(16);
                    String[] argsNames = new String[]{"limit",};
                    Object[] argsValues = new Object[]{limit};
                    context.invokeRemoteMethodAfter("setMsgQueueLimit", null, argsNames, argsValues);
                    // A fixed int after the command byte, read back by case 16 with readInt.
                    dataOut.writeInt(limit);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void setMsgTimeLimit(int seconds) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(17);
                    String[] argsNames = new String[]{"seconds",};
                    Object[] argsValues = new Object[]{seconds};
                    context.invokeRemoteMethodAfter("setMsgTimeLimit", null, argsNames, argsValues);
                    // Same int encoding as setMsgQueueLimit, read back by case 17.
                    dataOut.writeInt(seconds);
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void addServersToCloud(short[] sids) {
                    DataInOut dataOut = new DataInOut();
                    // Byte 18 tells the decoder to expect a packed count followed by shorts.
                    dataOut.writeByte(18);
                    String[] argsNames = new String[]{"sids",};
                    Object[] argsValues = new Object[]{sids};
                    context.invokeRemoteMethodAfter("addServersToCloud", null, argsNames, argsValues);
                    // The length goes first as a packed number, the form case 18 reads back and
                    // rejects when negative.
                    SerializerPackNumber.INSTANCE.put(dataOut, sids.length);
                    // Elements follow in order with no separators, so the receiver can locate them
                    // only through the count written above.
                    for (short _value: sids) {
                        dataOut.writeShort(_value);
                    }
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

                @Override
                public void removeServersFromCloud(short[] sids) {
                    DataInOut dataOut = new DataInOut();
                    // Byte 19 shares the array layout of byte 18; swapping the two numbers would
                    // turn removals into additions.
                    dataOut.writeByte(19);
                    String[] argsNames = new String[]{"sids",};
                    Object[] argsValues = new Object[]{sids};
                    context.invokeRemoteMethodAfter("removeServersFromCloud", null, argsNames, argsValues);
                    // Packed length then shorts, exactly as in addServersToCloud.
                    SerializerPackNumber.INSTANCE.put(dataOut, sids.length);
                    for (short _value: sids) {
                        dataOut.writeShort(_value);
                    }
                    context.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {return dataOut.getSizeForRead();}
                        @Override
                        public void serialize(DataOut dataOut2) {
                            dataOut2.write(dataOut);
                        }
                    });
                }

            };
        }

        // Accepts exactly the command bytes makeLocal handles; adding a command means updating
        // this switch, the decoder and the proxy together.
        @Override
        public boolean isValidCommand(int commandId) {
            switch (commandId) {
                case 3: return true;
                case 4: return true;
                case 5: return true;
                case 6: return true;
                case 7: return true;
                case 8: return true;
                case 9: return true;
                case 10: return true;
                case 11: return true;
                case 12: return true;
                case 13: return true;
                case 14: return true;
                case 15: return true;
                case 16: return true;
                case 17: return true;
                case 18: return true;
                case 19: return true;
                // Anything else, including 0 to 2 and values above 19, is reported invalid,
                // matching the decoder's default branch.
                default: return false;
            }
        }
    };

}
