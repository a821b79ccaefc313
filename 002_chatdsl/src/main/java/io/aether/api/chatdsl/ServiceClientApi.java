/*
 * Binds the client-side chat API to a byte stream in both directions. makeLocal reads a sequence
 * of commands, each a one-byte id followed by its arguments, and decodes them with the descriptor
 * META types. It then calls the local implementation taken from the MetaContext, wrapping each
 * call in the context's before and after hooks. makeRemote returns a proxy that encodes each call
 * the same way and hands the bytes to the context as a LazyPacket. Command 3 carries addNewUsers
 * and command 4 carries newMessages, and isValidCommand accepts exactly those two ids.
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

public interface ServiceClientApi {
    public static final FastMetaApi<ServiceClientApi, ServiceClientApiRemote> META = new FastMetaApi<>() {
        @Override
        public void makeLocal(MetaContext serializeContext, DataIn in) {
            final ServiceClientApi localApi = (ServiceClientApi) serializeContext.getLocalApi();
            // Several commands may arrive in one input; the loop runs until no bytes remain or the
            // API switches.
            while (in.isReadable()) {
                final byte commandId = in.readByte();
                switch (commandId) {
                    // Command 3 is a packed user count followed by that many UserDescriptor
                    // bodies, the same layout as ServiceClientApiAddNewUsersArguments.META_BODY.
                    case 3 -> {
                        final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        // The count is checked against the bytes left before the array is made.
                        // For example, a count of 1000 with 12 bytes remaining is rejected and the
                        // connection is dropped.
                        if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                            throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                        }
                        final UserDescriptor[] users = new UserDescriptor[arraySize];
                        for (int i = 0; i < arraySize; ++i) {
                            users[i] = UserDescriptor.META.deserialize(serializeContext, in);
                        }
                        final ServiceClientApiAddNewUsersArguments arguments = new ServiceClientApiAddNewUsersArguments(users);
                        final String[] argsNames = new String[]{"users"};
                        // The hooks receive the raw array as the value of "users", while the
                        // implementation receives the wrapping arguments object.
                        final Object[] argsValues = new Object[]{users};
                        serializeContext.invokeLocalMethodBefore("addNewUsers", argsNames, argsValues);
                        // This calls the arguments overload, whose default unwraps to
                        // addNewUsers(UserDescriptor[]), so an implementation may override either
                        // form.
                        localApi.addNewUsers(arguments);
                        serializeContext.invokeLocalMethodAfter("addNewUsers", null, argsNames, argsValues);
                    }
                    case 4 -> {
                        final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                            throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                        }
                        final MessageDescriptor[] messages = new MessageDescriptor[arraySize];
                        for (int i = 0; i < arraySize; ++i) {
                            messages[i] = MessageDescriptor.META.deserialize(serializeContext, in);
                        }
                        final ServiceClientApiNewMessagesArguments arguments = new ServiceClientApiNewMessagesArguments(messages);
                        final String[] argsNames = new String[]{"messages"};
                        final Object[] argsValues = new Object[]{messages};
                        serializeContext.invokeLocalMethodBefore("newMessages", argsNames, argsValues);
                        localApi.newMessages(arguments);
                        serializeContext.invokeLocalMethodAfter("newMessages", null, argsNames, argsValues);
                    }
                    // An unknown id throws at once; commands earlier in the same input have
                    // already run.
                    default -> throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                }
                // If the context switched to another API, the remaining input belongs to it
                final FastMetaApi<?, ?> switchedMeta = serializeContext.applyLocalApiSwitch();
                if (switchedMeta != null) {
                    if (in.isReadable()) {
                        switchedMeta.makeLocal(serializeContext, in);
                    }
                    // Returning stops this API from reading further, because any remaining bytes
                    // were already handed to the new one.
                    return;
                }
            }
        }

        @Override
        public ServiceClientApiRemote makeRemote(MetaContext localApi) {
            return new ServiceClientApiRemote() {

                public MetaContext getFastMetaContext() {
                    return localApi;
                }

                @Override
                public void addNewUsers(UserDescriptor[] users) {
                    final DataInOut dataOut = new DataInOut();
                    // The command byte must match the id makeLocal dispatches on for this method.
                    dataOut.writeByte(3);
                    final String[] argsNames = new String[]{"users"};
                    final Object[] argsValues = new Object[]{users};
                    // The context's remote-call hook runs here, before the body is encoded and
                    // before anything is sent. Its result argument is null, since the call returns
                    // nothing.
                    localApi.invokeRemoteMethodAfter("addNewUsers", null, argsNames, argsValues);
                    // users must be non-null, as its length is read here. An empty array sends
                    // just the count 0.
                    SerializerPackNumber.INSTANCE.put(dataOut, users.length);
                    for (UserDescriptor path : users) {
                        UserDescriptor.META.serialize(localApi, path, dataOut);
                    }
                    // The packet reports the buffer's readable size, and copies the whole buffer
                    // when asked to serialize.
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
                public void newMessages(MessageDescriptor[] messages) {
                    final DataInOut dataOut = new DataInOut();
                    // Same flow as addNewUsers, but with command 4 and MessageDescriptor.META for
                    // each element.
                    dataOut.writeByte(4);
                    final String[] argsNames = new String[]{"messages"};
                    final Object[] argsValues = new Object[]{messages};
                    localApi.invokeRemoteMethodAfter("newMessages", null, argsNames, argsValues);
                    SerializerPackNumber.INSTANCE.put(dataOut, messages.length);
                    for (MessageDescriptor path : messages) {
                        MessageDescriptor.META.serialize(localApi, path, dataOut);
                    }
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


    void addNewUsers(UserDescriptor[] users);

    default void addNewUsers(ServiceClientApiAddNewUsersArguments arguments) {
        addNewUsers(arguments.getUsers());
    }

    void newMessages(MessageDescriptor[] messages);

    default void newMessages(ServiceClientApiNewMessagesArguments arguments) {
        newMessages(arguments.getMessages());
    }

}
