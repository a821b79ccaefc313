/*
 * Binds the server-side chat API to a byte stream in both directions, mirroring ServiceClientApi
 * but with string arguments. makeLocal reads one-byte command ids and their arguments from the
 * input and builds the matching arguments object. It then calls the local implementation from the
 * MetaContext between the context's before and after hooks. makeRemote returns a proxy that
 * encodes registration as command 3 and sendMessage as command 4, and passes the bytes to the
 * context as a LazyPacket.
 */
package io.aether.api.chatdsl;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;

import java.nio.charset.StandardCharsets;

public interface ServiceServerApi {
    public static final FastMetaApi<ServiceServerApi, ServiceServerApiRemote> META = new FastMetaApi<>() {
        @Override
        public void makeLocal(MetaContext serializeContext, DataIn in) {
            final ServiceServerApi localApi = (ServiceServerApi) serializeContext.getLocalApi();
            // The loop handles each command in the input in order, until the bytes run out or the
            // API switches.
            while (in.isReadable()) {
                final byte commandId = in.readByte();
                switch (commandId) {
                    case 3 -> {
                        // Both commands carry one string: a packed byte count, then the raw bytes
                        // decoded as UTF-8, the same as MessageDescriptor's text.
                        final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        // A length above the remaining bytes is rejected before allocation; a
                        // length of zero gives an empty name.
                        if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                            throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                        }
                        final byte[] stringData = new byte[arraySize];
                        in.read(stringData);
                        final String name = new String(stringData, StandardCharsets.UTF_8);
                        // The hooks get the decoded string as "name", while the implementation
                        // gets the arguments object built from it.
                        final ServiceServerApiRegistrationArguments arguments = new ServiceServerApiRegistrationArguments(name);
                        final String[] argsNames = new String[]{"name"};
                        final Object[] argsValues = new Object[]{name};
                        serializeContext.invokeLocalMethodBefore("registration", argsNames, argsValues);
                        // Goes through the arguments overload, whose default unwraps back to
                        // registration(String), so implementations may override either form.
                        localApi.registration(arguments);
                        serializeContext.invokeLocalMethodAfter("registration", null, argsNames, argsValues);
                    }
                    // Command 4 decodes msg exactly as command 3 decodes name.
                    case 4 -> {
                        final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                            throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                        }
                        final byte[] stringData = new byte[arraySize];
                        in.read(stringData);
                        final String msg = new String(stringData, StandardCharsets.UTF_8);
                        final ServiceServerApiSendMessageArguments arguments = new ServiceServerApiSendMessageArguments(msg);
                        final String[] argsNames = new String[]{"msg"};
                        final Object[] argsValues = new Object[]{msg};
                        serializeContext.invokeLocalMethodBefore("sendMessage", argsNames, argsValues);
                        localApi.sendMessage(arguments);
                        serializeContext.invokeLocalMethodAfter("sendMessage", null, argsNames, argsValues);
                    }
                    // An unknown id drops the connection; commands already handled in this input
                    // are not undone.
                    default -> throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                }
                // If the context switched to another API, the remaining input belongs to it
                final FastMetaApi<?, ?> switchedMeta = serializeContext.applyLocalApiSwitch();
                if (switchedMeta != null) {
                    if (in.isReadable()) {
                        switchedMeta.makeLocal(serializeContext, in);
                    }
                    return;
                }
            }
        }

        @Override
        public ServiceServerApiRemote makeRemote(MetaContext localApi) {
            return new ServiceServerApiRemote() {

                public MetaContext getFastMetaContext() {
                    return localApi;
                }

                @Override
                public void registration(String name) {
                    final DataInOut dataOut = new DataInOut();
                    // This must equal the id makeLocal handles for registration; changing one side
                    // alone breaks the exchange.
                    dataOut.writeByte(3);
                    final String[] argsNames = new String[]{"name"};
                    final Object[] argsValues = new Object[]{name};
                    // The context's remote hook runs before the name is encoded and before
                    // anything is sent, with null for the result.
                    localApi.invokeRemoteMethodAfter("registration", null, argsNames, argsValues);
                    // The length is in bytes: "abc" writes count 3 then 3 bytes, while a non-ASCII
                    // character adds more than one byte. name must not be null, since getBytes is
                    // called on it.
                    final byte[] stringData = name.getBytes(StandardCharsets.UTF_8);
                    SerializerPackNumber.INSTANCE.put(dataOut, stringData.length);
                    dataOut.write(stringData);
                    // The packet's size is the buffer's readable byte count, and serialize copies
                    // the whole buffer out.
                    localApi.sendToRemote(new LazyPacket() {
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }

                @Override
                public void sendMessage(String msg) {
                    final DataInOut dataOut = new DataInOut();
                    // sendMessage follows the same steps, with command 4 and msg as its one
                    // argument.
                    dataOut.writeByte(4);
                    final String[] argsNames = new String[]{"msg"};
                    final Object[] argsValues = new Object[]{msg};
                    localApi.invokeRemoteMethodAfter("sendMessage", null, argsNames, argsValues);
                    final byte[] stringData = msg.getBytes(StandardCharsets.UTF_8);
                    SerializerPackNumber.INSTANCE.put(dataOut, stringData.length);
                    dataOut.write(stringData);
                    localApi.sendToRemote(new LazyPacket() {
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        public void serialize(DataOut _o) {
                            _o.write(dataOut);
                        }
                    });
                }
            };
        }

        // Reports only ids 3 and 4 as valid, the same ones makeLocal dispatches.
        public boolean isValidCommand(int commandId) {
            switch (commandId) {
                case 3:
                case 4:
                    return true;
                default:
                    return false;
            }
        }
    };


    /**
     * Called with the decoded name of command 3; a remote proxy's version encodes and sends the
     * name instead.
     */
    void registration(String name);

    default void registration(ServiceServerApiRegistrationArguments arguments) {
        registration(arguments.getName());
    }

    void sendMessage(String msg);

    default void sendMessage(ServiceServerApiSendMessageArguments arguments) {
        sendMessage(arguments.getMsg());
    }

}
