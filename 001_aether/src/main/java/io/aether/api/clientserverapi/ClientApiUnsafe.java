/*
 * Defines a set of ten one-way commands and binds them to a byte stream through the META object.
 * On the receiving side, makeLocal reads commands back to back, each starting with a one-byte id
 * from the constants below. It decodes the arguments, calls the context's before and after hooks
 * around the call, and invokes the local implementation through the default overloads that unpack
 * argument wrappers. On the sending side, makeRemote returns a proxy that writes the id and
 * arguments into a fresh buffer and hands it to the context as a lazy packet. The open* methods
 * create nested contexts whose flushed bytes are wrapped in a stream object and sent through the
 * matching command.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.IpInfo;
import io.aether.api.common.ServerDescriptor;
import io.aether.api.common.SignedKey;
import io.aether.api.common.WorkProofDTO;
import io.aether.net.fastMeta.BytesConverter;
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
import io.aether.utils.interfaces.AFunction;

import java.util.UUID;

/**
 * Every method returns void, so a call produces no reply on this channel. Any answer has to come
 * back as a separate command in the other direction.
 */
public interface ClientApiUnsafe {
    /**
     * backId travels as a two-byte short ahead of the stream payload. The proxy's
     * openSendSafeApiDataMulti routes every flush of its nested context through this method with a
     * fixed backId.
     */
    void sendSafeApiDataMulti(short backId, LoginClientStream data);

    void sendSafeApiData(LoginClientStream data);

    /**
     * The value is written and read as a raw eight-byte long with no conversion, so both sides
     * must agree on its unit.
     */
    void sendCurrentTimeUtc(long time);

    void sendMyIpInfo(IpInfo info);

    void enterRegistration(ClientApiRegSafeStream stream);

    void sendAsymmetricPublicKey(SignedKey key);

    void sendRegistrationDirect(RegistrationDirectResult result);

    /**
     * On the wire the UUID comes first and the work-proof object second. Swapping them on only one
     * side would misparse the stream.
     */
    void sendWorkProofData(UUID parent, WorkProofDTO dto);

    /**
     * The array length is sent as a packed number in front of the elements. An empty array encodes
     * just that count and nothing more.
     */
    void sendResolvedServers(ServerDescriptor[] servers);

    void sendRecoveredClientState(RecoveryResult result);

    /**
     * Holds the wire binding for this interface. It couples decoding in makeLocal, encoding in
     * makeRemote and id validation in isValidCommand, and all three must list the same command
     * ids.
     */
    FastMetaApi<ClientApiUnsafe, ClientApiUnsafeRemote> META = new FastMetaApi<ClientApiUnsafe, ClientApiUnsafeRemote>() {
        @Override
        public void makeLocal(MetaContext context, DataIn in) {
            // The context's local API must implement this interface. Otherwise the cast throws a
            // ClassCastException before any command is read.
            ClientApiUnsafe localApi = (ClientApiUnsafe) context.getLocalApi();

            // A single input can hold several commands in a row, so decoding repeats until no
            // readable bytes remain. A command cut off partway is left to the underlying readers
            // to handle.
            while (in.isReadable()) {
                // This id picks the case below. The argument layout that follows depends entirely
                // on it, so the id must always be read first.
                byte commandId = in.readByte();

                switch (commandId) {
                    case CMD_SEND_SAFE_API_DATA_MULTI: {
                        // The short is read before the stream object, matching the write order in
                        // the proxy's sendSafeApiDataMulti. Reversing either side would shift
                        // every byte that follows.
                        short backId = in.readShort();
                        LoginClientStream data = LoginClientStream.META.deserialize(context, in);

                        // The wrapper goes to the default overload, which unpacks it. An
                        // implementation that overrides the overload receives the wrapper instead
                        // of separate parameters.
                        ClientApiUnsafeSendSafeApiDataMultiArguments arguments = new ClientApiUnsafeSendSafeApiDataMultiArguments(backId, data);
                        // The names and values arrays let the before and after hooks inspect the
                        // call generically. The names must stay in the same order as the values.
                        String[] argsNames = new String[]{"backId", "data"};
                        Object[] argsValues = new Object[]{backId, data};
                        context.invokeLocalMethodBefore("sendSafeApiDataMulti", argsNames, argsValues);
                        localApi.sendSafeApiDataMulti(arguments);
                        // The after hook receives null as the result because every method here
                        // returns void.
                        context.invokeLocalMethodAfter("sendSafeApiDataMulti", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_SEND_SAFE_API_DATA: {
                        LoginClientStream data = LoginClientStream.META.deserialize(context, in);

                        ClientApiUnsafeSendSafeApiDataArguments arguments = new ClientApiUnsafeSendSafeApiDataArguments(data);
                        String[] argsNames = new String[]{"data"};
                        Object[] argsValues = new Object[]{data};
                        context.invokeLocalMethodBefore("sendSafeApiData", argsNames, argsValues);
                        localApi.sendSafeApiData(arguments);
                        context.invokeLocalMethodAfter("sendSafeApiData", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_ENTER_REGISTRATION: {
                        // The stream object is decoded with its own META. Whatever it carries is
                        // interpreted by ClientApiRegSafeStream, not by this switch.
                        ClientApiRegSafeStream stream = ClientApiRegSafeStream.META.deserialize(context, in);

                        ClientApiUnsafeEnterRegistrationArguments arguments = new ClientApiUnsafeEnterRegistrationArguments(stream);
                        String[] argsNames = new String[]{"stream"};
                        Object[] argsValues = new Object[]{stream};
                        context.invokeLocalMethodBefore("enterRegistration", argsNames, argsValues);
                        localApi.enterRegistration(arguments);
                        context.invokeLocalMethodAfter("enterRegistration", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_SEND_ASYMMETRIC_PUBLIC_KEY: {
                        SignedKey key = SignedKey.META.deserialize(context, in);

                        ClientApiUnsafeSendAsymmetricPublicKeyArguments arguments = new ClientApiUnsafeSendAsymmetricPublicKeyArguments(key);
                        String[] argsNames = new String[]{"key"};
                        Object[] argsValues = new Object[]{key};
                        context.invokeLocalMethodBefore("sendAsymmetricPublicKey", argsNames, argsValues);
                        localApi.sendAsymmetricPublicKey(arguments);
                        context.invokeLocalMethodAfter("sendAsymmetricPublicKey", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_SEND_REGISTRATION_DIRECT: {
                        RegistrationDirectResult result = RegistrationDirectResult.META.deserialize(context, in);

                        ClientApiUnsafeSendRegistrationDirectArguments arguments = new ClientApiUnsafeSendRegistrationDirectArguments(result);
                        String[] argsNames = new String[]{"result"};
                        Object[] argsValues = new Object[]{result};
                        context.invokeLocalMethodBefore("sendRegistrationDirect", argsNames, argsValues);
                        localApi.sendRegistrationDirect(arguments);
                        context.invokeLocalMethodAfter("sendRegistrationDirect", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_SEND_WORK_PROOF_DATA: {
                        // The UUID is read before the work-proof object, in the same order that
                        // sendWorkProofData serializes them.
                        UUID parent = FastMeta.META_UUID.deserialize(context, in);
                        WorkProofDTO dto = WorkProofDTO.META.deserialize(context, in);

                        ClientApiUnsafeSendWorkProofDataArguments arguments = new ClientApiUnsafeSendWorkProofDataArguments(parent, dto);
                        String[] argsNames = new String[]{"parent", "dto"};
                        Object[] argsValues = new Object[]{parent, dto};
                        context.invokeLocalMethodBefore("sendWorkProofData", argsNames, argsValues);
                        localApi.sendWorkProofData(arguments);
                        context.invokeLocalMethodAfter("sendWorkProofData", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_SEND_RESOLVED_SERVERS: {
                        // The element count is a variable-length packed number, the counterpart of
                        // SerializerPackNumber in sendResolvedServers.
                        int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        // The count is checked before the array is allocated. A negative value, or
                        // a value larger than the bytes still unread, drops the connection. For
                        // example, a count of 1000 with 40 bytes left throws at once and nothing
                        // is allocated.
                        if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                            throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                        }
                        // Elements are decoded one at a time in array order. A failure inside
                        // ServerDescriptor.META stops decoding midway and the call is never made.
                        ServerDescriptor[] servers = new ServerDescriptor[arraySize];
                        for (int i = 0; i < servers.length; i++) {
                            servers[i] = ServerDescriptor.META.deserialize(context, in);
                        }

                        ClientApiUnsafeSendResolvedServersArguments arguments = new ClientApiUnsafeSendResolvedServersArguments(servers);
                        String[] argsNames = new String[]{"servers"};
                        Object[] argsValues = new Object[]{servers};
                        context.invokeLocalMethodBefore("sendResolvedServers", argsNames, argsValues);
                        localApi.sendResolvedServers(arguments);
                        context.invokeLocalMethodAfter("sendResolvedServers", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_SEND_RECOVERED_CLIENT_STATE: {
                        RecoveryResult result = RecoveryResult.META.deserialize(context, in);

                        ClientApiUnsafeSendRecoveredClientStateArguments arguments = new ClientApiUnsafeSendRecoveredClientStateArguments(result);
                        String[] argsNames = new String[]{"result"};
                        Object[] argsValues = new Object[]{result};
                        context.invokeLocalMethodBefore("sendRecoveredClientState", argsNames, argsValues);
                        localApi.sendRecoveredClientState(arguments);
                        context.invokeLocalMethodAfter("sendRecoveredClientState", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_SEND_CURRENT_TIME_UTC: {
                        // The long is read directly from the stream with no META, mirroring the
                        // writeLong in the proxy's sendCurrentTimeUtc.
                        long time = in.readLong();

                        ClientApiUnsafeSendCurrentTimeUtcArguments arguments = new ClientApiUnsafeSendCurrentTimeUtcArguments(time);
                        String[] argsNames = new String[]{"time"};
                        Object[] argsValues = new Object[]{time};
                        context.invokeLocalMethodBefore("sendCurrentTimeUtc", argsNames, argsValues);
                        localApi.sendCurrentTimeUtc(arguments);
                        context.invokeLocalMethodAfter("sendCurrentTimeUtc", null, argsNames, argsValues);
                    }
                    break;
                    case CMD_SEND_MY_IP_INFO: {
                        IpInfo info = IpInfo.META.deserialize(context, in);

                        ClientApiUnsafeSendMyIpInfoArguments arguments = new ClientApiUnsafeSendMyIpInfoArguments(info);
                        String[] argsNames = new String[]{"info"};
                        Object[] argsValues = new Object[]{info};
                        context.invokeLocalMethodBefore("sendMyIpInfo", argsNames, argsValues);
                        localApi.sendMyIpInfo(arguments);
                        context.invokeLocalMethodAfter("sendMyIpInfo", null, argsNames, argsValues);
                    }
                    break;
                    // Any id outside the ten handled cases ends decoding with
                    // SecurityConnectionDropException. Bytes after it are not read, because their
                    // layout is unknown.
                    default: {
                        throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                    }
                }

                // After each command the context may report that a different API now owns the
                // input, for example because the handler just called asked for a switch. If so,
                // the remaining bytes belong to that API.
                FastMetaApi<?, ?> switchedMeta = context.applyLocalApiSwitch();
                if (switchedMeta != null) {
                    // Bytes are forwarded only if some remain, and this method returns either way.
                    // Without the return, later commands would be parsed against this interface's
                    // ids and could hit the unknown-id branch.
                    if (in.isReadable()) {
                        switchedMeta.makeLocal(context, in);
                    }
                    return;
                }
            }
        }

        @Override
        public ClientApiUnsafeRemote makeRemote(MetaContext localApi) {
            return new ClientApiUnsafeRemote() {
                @Override
                public MetaContext getFastMetaContext() {
                    // Exposes the same context the proxy was built from, so callers can reach the
                    // connection that backs this remote.
                    return localApi;
                }

                @Override
                public void sendSafeApiDataMulti(short backId, LoginClientStream data) {
                    // Each call gets its own buffer, so concurrent calls on the proxy never share
                    // output bytes.
                    DataInOut dataOut = new DataInOut();
                    // The command id is written first, just as makeLocal reads it first.
                    dataOut.writeByte(CMD_SEND_SAFE_API_DATA_MULTI);
                    String[] argsNames = new String[]{"backId", "data"};
                    Object[] argsValues = new Object[]{backId, data};
                    // The remote hook runs before the arguments are serialized, with null as the
                    // result. It sees the same argument values that will go on the wire.
                    localApi.invokeRemoteMethodAfter("sendSafeApiDataMulti", null, argsNames, argsValues);
                    // The write order (short, then stream) must match the read order in
                    // makeLocal's CMD_SEND_SAFE_API_DATA_MULTI case.
                    dataOut.writeShort(backId);
                    LoginClientStream.META.serialize(localApi, data, dataOut);

                    // The packet reports the buffer's readable size and copies the buffer into the
                    // real output only when serialize is called. The buffer stays referenced by
                    // the packet until then.
                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public ClientApiSafeRemote openSendSafeApiDataMulti(short backId, AFunction<ClientApiSafeRemote, ?> factory, BytesConverter converter, Object... keys) {
                    // findContext looks up or builds a context tied to the given keys. The lambda
                    // registers a flush handler that passes raw data through the converter, wraps
                    // it in LoginClientStream and sends it with sendSafeApiDataMulti under the
                    // same backId. It then calls the factory with a ClientApiSafe remote of that
                    // context.
                    return localApi.findContext(ctx -> {
                        ctx.onFlushData(data -> sendSafeApiDataMulti(backId, LoginClientStream.Out.send(converter.apply(data))));
                        // The factory's return value goes back to findContext from the lambda. The
                        // caller's result is a separate ClientApiSafe remote built on the context
                        // that findContext returns.
                        return factory.apply(ctx.makeRemote(ClientApiSafe.META));
                    }, keys).makeRemote(ClientApiSafe.META);
                }

                @Override
                public void sendSafeApiData(LoginClientStream data) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_SEND_SAFE_API_DATA);
                    String[] argsNames = new String[]{"data"};
                    Object[] argsValues = new Object[]{data};
                    localApi.invokeRemoteMethodAfter("sendSafeApiData", null, argsNames, argsValues);
                    LoginClientStream.META.serialize(localApi, data, dataOut);

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public ClientApiSafeRemote openSendSafeApiData(AFunction<ClientApiSafeRemote, ?> factory, BytesConverter converter, Object... keys) {
                    return localApi.findContext(ctx -> {
                        // Works like openSendSafeApiDataMulti except that flushed data goes
                        // through sendSafeApiData, so no backId is attached.
                        ctx.onFlushData(data -> sendSafeApiData(LoginClientStream.Out.send(converter.apply(data))));
                        return factory.apply(ctx.makeRemote(ClientApiSafe.META));
                    }, keys).makeRemote(ClientApiSafe.META);
                }

                @Override
                public void sendCurrentTimeUtc(long time) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_SEND_CURRENT_TIME_UTC);
                    String[] argsNames = new String[]{"time"};
                    Object[] argsValues = new Object[]{time};
                    localApi.invokeRemoteMethodAfter("sendCurrentTimeUtc", null, argsNames, argsValues);
                    dataOut.writeLong(time);

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public void sendMyIpInfo(IpInfo info) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_SEND_MY_IP_INFO);
                    String[] argsNames = new String[]{"info"};
                    Object[] argsValues = new Object[]{info};
                    localApi.invokeRemoteMethodAfter("sendMyIpInfo", null, argsNames, argsValues);
                    IpInfo.META.serialize(localApi, info, dataOut);

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public void enterRegistration(ClientApiRegSafeStream stream) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_ENTER_REGISTRATION);
                    String[] argsNames = new String[]{"stream"};
                    Object[] argsValues = new Object[]{stream};
                    localApi.invokeRemoteMethodAfter("enterRegistration", null, argsNames, argsValues);
                    ClientApiRegSafeStream.META.serialize(localApi, stream, dataOut);

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public ClientApiRegSafeRemote openEnterRegistration(AFunction<ClientApiRegSafeRemote, ?> factory, BytesConverter converter, Object... keys) {
                    return localApi.findContext(ctx -> {
                        // Flushed data from the nested context is wrapped in
                        // ClientApiRegSafeStream and sent as an enterRegistration command. The
                        // returned remote speaks ClientApiRegSafe.
                        ctx.onFlushData(data -> enterRegistration(ClientApiRegSafeStream.Out.send(converter.apply(data))));
                        return factory.apply(ctx.makeRemote(ClientApiRegSafe.META));
                    }, keys).makeRemote(ClientApiRegSafe.META);
                }

                @Override
                public void sendAsymmetricPublicKey(SignedKey key) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_SEND_ASYMMETRIC_PUBLIC_KEY);
                    String[] argsNames = new String[]{"key"};
                    Object[] argsValues = new Object[]{key};
                    localApi.invokeRemoteMethodAfter("sendAsymmetricPublicKey", null, argsNames, argsValues);
                    SignedKey.META.serialize(localApi, key, dataOut);

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public void sendRegistrationDirect(RegistrationDirectResult result) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_SEND_REGISTRATION_DIRECT);
                    String[] argsNames = new String[]{"result"};
                    Object[] argsValues = new Object[]{result};
                    localApi.invokeRemoteMethodAfter("sendRegistrationDirect", null, argsNames, argsValues);
                    RegistrationDirectResult.META.serialize(localApi, result, dataOut);

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public void sendWorkProofData(UUID parent, WorkProofDTO dto) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_SEND_WORK_PROOF_DATA);
                    String[] argsNames = new String[]{"parent", "dto"};
                    Object[] argsValues = new Object[]{parent, dto};
                    localApi.invokeRemoteMethodAfter("sendWorkProofData", null, argsNames, argsValues);
                    // The UUID goes through the shared FastMeta UUID serializer and then the
                    // work-proof object is written. This is the order makeLocal expects.
                    FastMeta.META_UUID.serialize(localApi, parent, dataOut);
                    WorkProofDTO.META.serialize(localApi, dto, dataOut);

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public void sendResolvedServers(ServerDescriptor[] servers) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_SEND_RESOLVED_SERVERS);
                    String[] argsNames = new String[]{"servers"};
                    Object[] argsValues = new Object[]{servers};
                    localApi.invokeRemoteMethodAfter("sendResolvedServers", null, argsNames, argsValues);
                    // The element count is written as a packed number before the elements. A null
                    // array fails here with a NullPointerException before anything is sent.
                    SerializerPackNumber.INSTANCE.put(dataOut, servers.length);
                    // Elements are written in array order with no separators. The receiver relies
                    // on each ServerDescriptor encoding to know where it ends.
                    for (ServerDescriptor it : servers) {
                        ServerDescriptor.META.serialize(localApi, it, dataOut);
                    }

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public void sendRecoveredClientState(RecoveryResult result) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(CMD_SEND_RECOVERED_CLIENT_STATE);
                    String[] argsNames = new String[]{"result"};
                    Object[] argsValues = new Object[]{result};
                    localApi.invokeRemoteMethodAfter("sendRecoveredClientState", null, argsNames, argsValues);
                    RecoveryResult.META.serialize(localApi, result, dataOut);

                    localApi.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }
            };
        }

        @Override
        public boolean isValidCommand(int commandId) {
            switch (commandId) {
                case CMD_SEND_SAFE_API_DATA_MULTI:
                case CMD_SEND_SAFE_API_DATA:
                case CMD_ENTER_REGISTRATION:
                case CMD_SEND_ASYMMETRIC_PUBLIC_KEY:
                case CMD_SEND_REGISTRATION_DIRECT:
                case CMD_SEND_WORK_PROOF_DATA:
                case CMD_SEND_RESOLVED_SERVERS:
                case CMD_SEND_RECOVERED_CLIENT_STATE:
                case CMD_SEND_CURRENT_TIME_UTC:
                case CMD_SEND_MY_IP_INFO:
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Command ids as they appear on the wire. They are not contiguous: 3 to 5, 46 and 47, and 66
     * to 70. Each value must be unique within this interface and identical on both peers, since
     * makeLocal dispatches on the raw byte.
     */
    byte CMD_SEND_SAFE_API_DATA_MULTI = 3;
    byte CMD_SEND_SAFE_API_DATA = 4;
    byte CMD_ENTER_REGISTRATION = 5;
    byte CMD_SEND_ASYMMETRIC_PUBLIC_KEY = 70;
    byte CMD_SEND_REGISTRATION_DIRECT = 66;
    byte CMD_SEND_WORK_PROOF_DATA = 67;
    byte CMD_SEND_RESOLVED_SERVERS = 68;
    byte CMD_SEND_RECOVERED_CLIENT_STATE = 69;
    byte CMD_SEND_CURRENT_TIME_UTC = 46;
    byte CMD_SEND_MY_IP_INFO = 47;

    /**
     * The default overloads take a decoded argument wrapper and forward its fields to the
     * plain-parameter method. This lets makeLocal dispatch through the wrapper while
     * implementations only have to define the plain methods.
     */
    default void sendSafeApiDataMulti(ClientApiUnsafeSendSafeApiDataMultiArguments arguments) {
        sendSafeApiDataMulti(arguments.getBackId(), arguments.getData());
    }

    default void sendSafeApiData(ClientApiUnsafeSendSafeApiDataArguments arguments) {
        sendSafeApiData(arguments.getData());
    }

    default void sendCurrentTimeUtc(ClientApiUnsafeSendCurrentTimeUtcArguments arguments) {
        sendCurrentTimeUtc(arguments.getTime());
    }

    default void sendMyIpInfo(ClientApiUnsafeSendMyIpInfoArguments arguments) {
        sendMyIpInfo(arguments.getInfo());
    }

    default void enterRegistration(ClientApiUnsafeEnterRegistrationArguments arguments) {
        enterRegistration(arguments.getStream());
    }

    default void sendAsymmetricPublicKey(ClientApiUnsafeSendAsymmetricPublicKeyArguments arguments) {
        sendAsymmetricPublicKey(arguments.getKey());
    }

    default void sendRegistrationDirect(ClientApiUnsafeSendRegistrationDirectArguments arguments) {
        sendRegistrationDirect(arguments.getResult());
    }

    /**
     * The fields are forwarded in wire order, the parent UUID and then the work-proof object, to
     * the two-parameter sendWorkProofData.
     */
    default void sendWorkProofData(ClientApiUnsafeSendWorkProofDataArguments arguments) {
        sendWorkProofData(arguments.getParent(), arguments.getDto());
    }

    /**
     * The array is passed on as it came from the wrapper. Whether the wrapper returns a copy
     * depends on ClientApiUnsafeSendResolvedServersArguments.
     */
    default void sendResolvedServers(ClientApiUnsafeSendResolvedServersArguments arguments) {
        sendResolvedServers(arguments.getServers());
    }

    default void sendRecoveredClientState(ClientApiUnsafeSendRecoveredClientStateArguments arguments) {
        sendRecoveredClientState(arguments.getResult());
    }
}
