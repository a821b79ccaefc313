/*
 * Defines the four registration calls and the codec that turns them into byte frames and back. The
 * proxy from makeRemote writes a command byte, then a request id when the call has a result, then
 * the arguments, and passes the frame to the shared FastFutureContext. makeLocal reads frames in a
 * loop and calls the local implementation. registration and setReturnKey send no id and get no
 * reply. requestWorkProofData and resolveServers get a response or error frame (command 0 or 1)
 * that is matched to a future by id. Strings and int arrays are written inline as a packed length
 * and then their data, and two private helpers read them back with bounds checks.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.Cloud;
import io.aether.api.common.Key;
import io.aether.api.common.PowMethod;
import io.aether.api.common.ServerDescriptor;
import io.aether.api.common.WorkProofDTO;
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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Public interface of the server
 *
 */
public interface ServerRegistrationApi {

    /**
     * On the wire the salt and suffix are length-prefixed UTF-8 and the password is a
     * length-prefixed int array, followed by the UUID and the stream. No reply is sent.
     */
    @Command(3)
    void registration(String salt, String suffix, int[] hashedPassword, UUID requestedParent, GlobalApiStream ownerControlChannel);

    /**
     * Request-reply: the proxy sends an int request id before the UUID and the PowMethod.
     */
    @Command(4)
    ARFuture<WorkProofDTO> requestWorkProofData(UUID requestedParent, PowMethod powMethod);

    /**
     * The reply is a packed count followed by each ServerDescriptor.
     */
    @Command(5)
    ARFuture<ServerDescriptor[]> resolveServers(Cloud serverIds);

    /**
     * Returns nothing; the key is the only payload after the command byte.
     */
    @Command(6)
    void setReturnKey(Key publicKey);

    FastMetaApi<ServerRegistrationApi, ServerRegistrationApiRemote> META = new FastMetaApi<>() {

        // Reads exactly size bytes, one at a time. It throws IllegalArgumentException on a
        // negative size or when the input runs out first, and a size of 0 yields an empty array.
        // The buffer grows with the bytes actually read, not with the declared size.
        private byte[] readSizedBytes(DataIn in, int size) {
            if (size < 0) {
                throw new IllegalArgumentException("Negative size: " + size);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int i = 0; i < size; i++) {
                if (!in.isReadable()) {
                    throw new IllegalArgumentException("Unexpected end of data");
                }
                buf.write(in.readByte());
            }
            return buf.toByteArray();
        }

        private int[] readSizedInts(DataIn in, int size) {
            if (size < 0) {
                throw new IllegalArgumentException("Negative size: " + size);
            }
            // Capacity starts at no more than 16 and doubles, capped at size, as ints arrive, so a
            // large declared length costs memory only as far as data backs it. For size 40 the
            // capacity goes 16, then 32 at i=16, then 40 at i=32.
            int[] array = new int[Math.min(size, 16)];
            for (int i = 0; i < size; i++) {
                if (!in.isReadable()) {
                    throw new IllegalArgumentException("Unexpected end of data");
                }
                if (i == array.length) {
                    // The long multiplication keeps the doubling from overflowing int before it is
                    // capped at size.
                    array = Arrays.copyOf(array, (int) Math.min((long) size, array.length * 2L));
                }
                array[i] = in.readInt();
            }
            return array;
        }

        @Override
        public void makeLocal(FastFutureContext serializeContext, DataIn in, ServerRegistrationApi localApi) {
            // Each pass decodes one frame; the loop ends when the input has nothing left.
            for (;;) {
                if (!in.isReadable()) {
                    return;
                }
                byte commandId = in.readByte();
                switch (commandId) {
                case 0: // Response
                {
                    // The reply's request id selects the pending FutureRec, which then reads its
                    // own payload from in.
                    Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                    FutureRec futureRec = serializeContext.getFuture(requestId);
                    // If no FutureRec is registered under the id, the frame is dropped.
                    if (futureRec != null) {
                        futureRec.onDone(in);
                    }
                }
                continue;
                case 1: // Error
                {
                    // Same layout as a response frame, but the FutureRec is told of failure
                    // instead.
                    Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                    FutureRec futureRec = serializeContext.getFuture(requestId);
                    if (futureRec != null) {
                        futureRec.onError(in);
                    }
                }
                continue;
                case 3:/* void registration(String salt, String suffix, int[] hashedPassword, UUID requestedParent, GlobalApiStream ownerControlChannel); */ {

                    String _salt;
                    {
                        // A string is a packed byte length, then raw bytes. They are decoded as
                        // UTF-8, as getBytes encodes them in the remote registration.
                        int strSize1 = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        byte[] strBytes1 = readSizedBytes(in, strSize1);
                        _salt = new String(strBytes1, StandardCharsets.UTF_8);
                    }
                    String _suffix;
                    {
                        // Same encoding as the salt: packed byte length, then UTF-8 bytes.
                        int strSize1 = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        byte[] strBytes1 = readSizedBytes(in, strSize1);
                        _suffix = new String(strBytes1, StandardCharsets.UTF_8);
                    }
                    int[] _hashedPassword;
                    {
                        // The password is a packed element count followed by that many values
                        // written with writeInt.
                        int objSize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        _hashedPassword = readSizedInts(in, objSize);
                    }
                    // The UUID and the stream come last, in the order the proxy writes them.
                    UUID _requestedParent = FastMeta.META_UUID.deserialize(serializeContext, in);
                    GlobalApiStream ownerControlChannelStream = GlobalApiStream.META.deserialize(serializeContext, in);

                    // The hooks see these labels, not the Java parameter names; the proxy passes
                    // the same labels.
                    String[] argsNames = { "salt", "suffix", "passwords", "parent", "globalApi" };
                    Object[] argsValues = { _salt, _suffix, _hashedPassword, _requestedParent, ownerControlChannelStream };
                    serializeContext.invokeLocalMethodBefore("registration", argsNames, argsValues);
                    localApi.registration(_salt, _suffix, _hashedPassword, _requestedParent, ownerControlChannelStream);
                    serializeContext.invokeLocalMethodAfter("registration", null, argsNames, argsValues);
                }
                continue;
                case 4:/* ARFuture<WorkProofDTO> requestWorkProofData(UUID requestedParent, PowMethod powMethod); */ {
                    // Reply frames use META_REQUEST_ID, but a request's id is a plain int,
                    // matching writeInt in the proxy.
                    int requestId = in.readInt();
                    UUID _requestedParent = FastMeta.META_UUID.deserialize(serializeContext, in);
                    PowMethod _powMethod = (PowMethod) PowMethod.META.deserialize(serializeContext, in);

                    String[] argsNames = { "parent", "powMethods" };
                    Object[] argsValues = { _requestedParent, _powMethod };
                    serializeContext.invokeLocalMethodBefore("requestWorkProofData", argsNames, argsValues);
                    // The order is the same in every request-reply case: before hook,
                    // regLocalFuture, local call, after hook, then reply wiring.
                    serializeContext.regLocalFuture();
                    ARFuture<WorkProofDTO> result = localApi.requestWorkProofData(_requestedParent, _powMethod);
                    serializeContext.invokeLocalMethodAfter("requestWorkProofData", result, argsNames, argsValues);
                    // On success the WorkProofDTO is serialized as the reply; on failure only the
                    // id goes back, so the cause stays on this side.
                    result.to((given) -> {
                        DataInOut data = new DataInOut();
                        WorkProofDTO.META.serialize(serializeContext, (WorkProofDTO) given, data);
                        serializeContext.sendResultToRemote(requestId, data.toArray());
                    });
                    result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                }
                continue;
                case 5:/* ARFuture<ServerDescriptor[]> resolveServers(Cloud serverIds); */ {
                    int requestId = in.readInt();
                    Cloud _serverIds = (Cloud) Cloud.META.deserialize(serializeContext, in);

                    String[] argsNames = { "serverIds" };
                    Object[] argsValues = { _serverIds };
                    serializeContext.invokeLocalMethodBefore("resolveServers", argsNames, argsValues);
                    serializeContext.regLocalFuture();
                    ARFuture<ServerDescriptor[]> result = localApi.resolveServers(_serverIds);
                    serializeContext.invokeLocalMethodAfter("resolveServers", result, argsNames, argsValues);
                    result.to((given) -> {
                        DataInOut data = new DataInOut();

                        // given must not be null, as its length is read directly; the reply is the
                        // count followed by each descriptor in array order.
                        ServerDescriptor[] sd = given;
                        SerializerPackNumber.INSTANCE.put(data, sd.length);
                        for (ServerDescriptor obj : sd)
                            ServerDescriptor.META.serialize(serializeContext, obj, data);

                        serializeContext.sendResultToRemote(requestId, data.toArray());
                    });
                    result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                }
                continue;
                case 6:/* public void setReturnKey(Key publicKey); */ {
                    // The key is read with no request id before it, and no reply is sent.
                    Key _publicKey = (Key) Key.META.deserialize(serializeContext, in);

                    String[] argsNames = { "key" };
                    Object[] argsValues = { _publicKey };
                    serializeContext.invokeLocalMethodBefore("setReturnKey", argsNames, argsValues);
                    localApi.setReturnKey(_publicKey);
                    serializeContext.invokeLocalMethodAfter("setReturnKey", null, argsNames, argsValues);
                }
                continue;
                default:
                    // An unknown command byte throws out of the loop; frames after it stay
                    // undecoded.
                    throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }

        }

        @Override
        public ServerRegistrationApiRemote makeRemote(FastFutureContext context) {
            // flush and getFastMetaContext only forward to the context this proxy was made with.
            return new ServerRegistrationApiRemote() {
                @Override
                public void flush(AFuture sendFuture) {
                    context.flush(sendFuture);
                }

                @Override
                public FastFutureContext getFastMetaContext() {
                    return context;
                }

                @Override
                @Command(3)
                public void registration(String salt, String suffix, int[] hashedPassword, UUID requestedParent,
                        GlobalApiStream ownerControlChannel) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(3);

                    String[] argsNames = { "salt", "suffix", "passwords", "parent", "globalApi" };
                    Object[] argsValues = { salt, suffix, hashedPassword, requestedParent, ownerControlChannel };
                    // The hook runs before any argument is encoded. A null salt, suffix or
                    // hashedPassword then throws NullPointerException before sendToRemote, so
                    // nothing is sent.
                    context.invokeRemoteMethodAfter("registration", null, argsNames, argsValues);
                    {
                        // The length is the UTF-8 byte count, not the char count: a salt of "aé"
                        // writes length 3 and then three bytes.
                        byte[] strBytes1 = salt.getBytes(StandardCharsets.UTF_8);
                        SerializerPackNumber.INSTANCE.put(dataOut, strBytes1.length);
                        dataOut.write(strBytes1);
                    }
                    {
                        byte[] strBytes1 = suffix.getBytes(StandardCharsets.UTF_8);
                        SerializerPackNumber.INSTANCE.put(dataOut, strBytes1.length);
                        dataOut.write(strBytes1);
                    }
                    {
                        // Each int is written with writeInt after the packed count, the layout
                        // that readSizedInts reads back.
                        int objSize = hashedPassword.length;
                        SerializerPackNumber.INSTANCE.put(dataOut, objSize);
                        for (int i = 0; i < objSize; i++) {
                            int value = hashedPassword[i];
                            dataOut.writeInt(value);
                        }
                    }
                    // These last two fields must stay in the order that case 3 of makeLocal reads
                    // them.
                    FastMeta.META_UUID.serialize(context, requestedParent, dataOut);
                    GlobalApiStream.META.serialize(context, ownerControlChannel, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(4)
                public ARFuture<WorkProofDTO> requestWorkProofData(UUID requestedParent, PowMethod powMethod) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(4);

                    String[] argsNames = { "parent", "powMethods" };
                    Object[] argsValues = { requestedParent, powMethod };
                    // The future is made first so that the hook and the FutureRec share it.
                    final ARFuture<WorkProofDTO> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("requestWorkProofData", result, argsNames, argsValues);
                    // The id from regFuture is what the response or error frame echoes; onError
                    // ignores the payload and fails with a generic AetherException.
                    final int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done(WorkProofDTO.META.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // The id goes right after the command byte, as case 4 of makeLocal reads it.
                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, requestedParent, dataOut);
                    PowMethod.META.serialize(context, powMethod, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(5)
                public ARFuture<ServerDescriptor[]> resolveServers(Cloud serverIds) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(5);

                    String[] argsNames = { "serverIds" };
                    Object[] argsValues = { serverIds };
                    final ARFuture<ServerDescriptor[]> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("resolveServers", result, argsNames, argsValues);
                    final int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The array reply is decoded by
                            // ClientServerRegApiMeta.META_ARRAY_ServerDescriptor, so it must read
                            // the count-then-items layout written in case 5 of makeLocal.
                            result.done((ServerDescriptor[]) ClientServerRegApiMeta.META_ARRAY_ServerDescriptor.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // The id comes right after the command byte, before the Cloud, as case 5 of
                    // makeLocal expects.
                    dataOut.writeInt(requestId);
                    Cloud.META.serialize(context, serverIds, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(6)
                public void setReturnKey(Key publicKey) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(6);

                    String[] argsNames = { "key" };
                    Object[] argsValues = { publicKey };
                    context.invokeRemoteMethodAfter("setReturnKey", null, argsNames, argsValues);
                    // Only the key follows the command byte: no id and no future.
                    Key.META.serialize(context, publicKey, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

            };
        }

    };

}
