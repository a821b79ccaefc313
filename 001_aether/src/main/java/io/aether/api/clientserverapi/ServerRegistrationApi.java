/*
 * Defines the server registration calls and the binary protocol that carries them. Each call has a
 * one-byte command ID (4 requestWorkProofData, 5 resolveServers, 6 setReturnKey, 7
 * registrationDirect, 8 recovery), followed by its fields in a fixed order. On the sending side,
 * makeRemote returns a proxy that writes the ID and the fields into a buffer and hands the buffer
 * to the MetaContext. On the receiving side, makeLocal reads the IDs and fields back in the same
 * order, wraps them in an arguments object and calls the context's local implementation between
 * before and after hooks. The IDs used in makeRemote, makeLocal and isValidCommand must stay
 * identical.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Cloud;
import io.aether.api.common.Key;
import io.aether.api.common.PowMethod;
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

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public interface ServerRegistrationApi {

    void registrationDirect(String salt, String suffix, int[] passwords, UUID parent, Key masterKey);

    /**
     * Unpacks the arguments object into the positional method. makeLocal calls this overload, so
     * an implementation that overrides only the positional form still receives the decoded calls.
     */
    default void registrationDirect(ServerRegistrationApiRegistrationDirectArguments arguments) {
        registrationDirect(arguments.getSalt(), arguments.getSuffix(), arguments.getPasswords(), arguments.getParent(),
                arguments.getMasterKey());
    }

    void requestWorkProofData(UUID parent, PowMethod powMethods);

    default void requestWorkProofData(ServerRegistrationApiRequestWorkProofDataArguments arguments) {
        requestWorkProofData(arguments.getParent(), arguments.getPowMethods());
    }

    void resolveServers(Cloud serverIds);

    default void resolveServers(ServerRegistrationApiResolveServersArguments arguments) {
        resolveServers(arguments.getServerIds());
    }

    void setReturnKey(Key key);

    default void setReturnKey(ServerRegistrationApiSetReturnKeyArguments arguments) {
        setReturnKey(arguments.getKey());
    }

    void recovery(UUID uid, Key oldMasterKey, Key newMasterKey);

    default void recovery(ServerRegistrationApiRecoveryArguments arguments) {
        recovery(arguments.getUid(), arguments.getOldMasterKey(), arguments.getNewMasterKey());
    }

    /**
     * A single codec instance serves both directions and holds no fields of its own. Everything
     * specific to a connection comes from the MetaContext passed into each method.
     */
    FastMetaApi<ServerRegistrationApi, ServerRegistrationApiRemote> META = new FastMetaApi<ServerRegistrationApi, ServerRegistrationApiRemote>() {
        @Override
        public void makeLocal(MetaContext serializeContext, DataIn in) {
            // The cast assumes that the context's local API implements ServerRegistrationApi. Any
            // other object fails here with ClassCastException before a single byte is read.
            ServerRegistrationApi localApi = (ServerRegistrationApi) serializeContext.getLocalApi();

            // One buffer may carry several commands back to back, and the loop decodes them until
            // the input is exhausted. Each case must consume exactly its own fields, or the next
            // ID is read from the middle of a field.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    // Case 4 reads parent and then powMethods, the same order that
                    // requestWorkProofData in makeRemote writes them.
                    case 4: {
                        UUID parent = FastMeta.META_UUID.deserialize(serializeContext, in);
                        PowMethod powMethods = PowMethod.META.deserialize(serializeContext, in);
                        ServerRegistrationApiRequestWorkProofDataArguments arguments = new ServerRegistrationApiRequestWorkProofDataArguments(
                                parent, powMethods);

                        String[] argsNames = new String[] { "parent", "powMethods" };
                        Object[] argsValues = new Object[] { parent, powMethods };
                        // The hooks receive parallel arrays of names and values in declaration
                        // order. The before hook runs ahead of the local call. The after hook runs
                        // only when the local method returns normally, so an exception thrown by
                        // the implementation skips it.
                        serializeContext.invokeLocalMethodBefore("requestWorkProofData", argsNames, argsValues);
                        localApi.requestWorkProofData(arguments);
                        serializeContext.invokeLocalMethodAfter("requestWorkProofData", null, argsNames, argsValues);
                        break;
                    }

                    case 5: {
                        Cloud serverIds = Cloud.META.deserialize(serializeContext, in);
                        ServerRegistrationApiResolveServersArguments arguments = new ServerRegistrationApiResolveServersArguments(
                                serverIds);

                        String[] argsNames = new String[] { "serverIds" };
                        Object[] argsValues = new Object[] { serverIds };
                        serializeContext.invokeLocalMethodBefore("resolveServers", argsNames, argsValues);
                        localApi.resolveServers(arguments);
                        serializeContext.invokeLocalMethodAfter("resolveServers", null, argsNames, argsValues);
                        break;
                    }

                    case 6: {
                        Key key = Key.META.deserialize(serializeContext, in);
                        ServerRegistrationApiSetReturnKeyArguments arguments = new ServerRegistrationApiSetReturnKeyArguments(
                                key);

                        String[] argsNames = new String[] { "key" };
                        Object[] argsValues = new Object[] { key };
                        serializeContext.invokeLocalMethodBefore("setReturnKey", argsNames, argsValues);
                        localApi.setReturnKey(arguments);
                        serializeContext.invokeLocalMethodAfter("setReturnKey", null, argsNames, argsValues);
                        break;
                    }

                    case 7: {
                        // Salt, suffix and the password count are each prefixed by a packed
                        // number. A length is rejected if it is negative or larger than the bytes
                        // still unread. For example, a prefix of 1,000,000 with 40 bytes left
                        // drops the connection before any array is allocated.
                        int saltLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        if (saltLength < 0 || saltLength > in.getSizeForRead()) {
                            throw new SecurityConnectionDropException("Invalid salt length: " + saltLength);
                        }
                        byte[] saltBytes = new byte[saltLength];
                        in.read(saltBytes);
                        // The string is decoded as UTF-8, matching getBytes on the sending side.
                        // Changing the charset on only one side garbles non-ASCII text.
                        String salt = new String(saltBytes, StandardCharsets.UTF_8);
                        int suffixLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        if (suffixLength < 0 || suffixLength > in.getSizeForRead()) {
                            throw new SecurityConnectionDropException("Invalid suffix length: " + suffixLength);
                        }
                        byte[] suffixBytes = new byte[suffixLength];
                        in.read(suffixBytes);
                        String suffix = new String(suffixBytes, StandardCharsets.UTF_8);
                        int passwordsLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
                        // The bound assumes each password occupies Integer.BYTES (4) bytes, so the
                        // count may be at most the remaining bytes divided by 4. With 10 bytes
                        // left, a count of 2 passes and a count of 3 is rejected.
                        if (passwordsLength < 0 || passwordsLength > in.getSizeForRead() / Integer.BYTES) {
                            throw new SecurityConnectionDropException("Invalid passwords length: " + passwordsLength);
                        }
                        int[] passwords = new int[passwordsLength];
                        for (int i = 0; i < passwordsLength; i++) {
                            passwords[i] = in.readInt();
                        }
                        // Parent and master key follow the passwords. This order must match what
                        // registrationDirect writes in makeRemote.
                        UUID parent = FastMeta.META_UUID.deserialize(serializeContext, in);
                        Key masterKey = Key.META.deserialize(serializeContext, in);
                        ServerRegistrationApiRegistrationDirectArguments arguments = new ServerRegistrationApiRegistrationDirectArguments(
                                salt, suffix, passwords, parent, masterKey);

                        String[] argsNames = new String[] { "salt", "suffix", "passwords", "parent", "masterKey" };
                        Object[] argsValues = new Object[] { salt, suffix, passwords, parent, masterKey };
                        serializeContext.invokeLocalMethodBefore("registrationDirect", argsNames, argsValues);
                        localApi.registrationDirect(arguments);
                        serializeContext.invokeLocalMethodAfter("registrationDirect", null, argsNames, argsValues);
                        break;
                    }

                    case 8: {
                        // Recovery reads uid and then both keys. If either key is null, the
                        // arguments constructor throws NullPointerException, and it is not wrapped
                        // here the way META_BODY wraps it.
                        UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
                        Key oldMasterKey = Key.META.deserialize(serializeContext, in);
                        Key newMasterKey = Key.META.deserialize(serializeContext, in);
                        ServerRegistrationApiRecoveryArguments arguments = new ServerRegistrationApiRecoveryArguments(
                                uid, oldMasterKey, newMasterKey);

                        String[] argsNames = new String[] { "uid", "oldMasterKey", "newMasterKey" };
                        Object[] argsValues = new Object[] { uid, oldMasterKey, newMasterKey };
                        serializeContext.invokeLocalMethodBefore("recovery", argsNames, argsValues);
                        localApi.recovery(arguments);
                        serializeContext.invokeLocalMethodAfter("recovery", null, argsNames, argsValues);
                        break;
                    }

                    // An unknown ID throws, which also abandons any commands still waiting in the
                    // buffer. isValidCommand must list the same IDs as these cases.
                    default:
                        throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                }
                // After each command, the context may switch the local API. When it returns a new
                // meta, the rest of this buffer belongs to that API's protocol, so decoding is
                // handed over and this loop stops instead of reading the next byte against the
                // wrong command table.
                FastMetaApi<?, ?> switchedMeta = serializeContext.applyLocalApiSwitch();
                if (switchedMeta != null) {
                    // Remaining commands are handled by the switched API
                    if (in.isReadable()) {
                        switchedMeta.makeLocal(serializeContext, in);
                    }
                    return;
                }
            }
        }

        @Override
        public ServerRegistrationApiRemote makeRemote(MetaContext context) {
            return new ServerRegistrationApiRemote() {
                public MetaContext getFastMetaContext() {
                    return context;
                }

                public void registrationDirect(String salt, String suffix, int[] passwords, UUID parent,
                        Key masterKey) {
                    DataInOut dataOut = new DataInOut();
                    // The command ID goes first, because makeLocal dispatches on this byte before
                    // reading any field.
                    dataOut.writeByte(7);

                    String[] argsNames = new String[] { "salt", "suffix", "passwords", "parent", "masterKey" };
                    Object[] argsValues = new Object[] { salt, suffix, passwords, parent, masterKey };
                    // The remote hook is called with the raw arguments before any field is
                    // serialized. It therefore runs even if serialization then fails, for example
                    // when salt is null and getBytes throws.
                    context.invokeRemoteMethodAfter("registrationDirect", null, argsNames, argsValues);

                    // The lengths are byte counts in UTF-8, not char counts. They
                    // must stay in step with the length-prefixed decoding in case 7 of makeLocal.
                    byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
                    SerializerPackNumber.INSTANCE.put(dataOut, saltBytes.length);
                    dataOut.write(saltBytes);
                    byte[] suffixBytes = suffix.getBytes(StandardCharsets.UTF_8);
                    SerializerPackNumber.INSTANCE.put(dataOut, suffixBytes.length);
                    dataOut.write(suffixBytes);
                    // Passwords are written as a packed count followed by fixed-width ints, which
                    // is the layout the divide-by-Integer.BYTES bound in makeLocal expects.
                    SerializerPackNumber.INSTANCE.put(dataOut, passwords.length);
                    for (int password : passwords) {
                        dataOut.writeInt(password);
                    }
                    FastMeta.META_UUID.serialize(context, parent, dataOut);
                    Key.META.serialize(context, masterKey, dataOut);
                    // The packet is lazy. size reports the buffer's readable byte count, and
                    // serialize writes the already-encoded buffer to the outgoing stream, so the
                    // fields are encoded only once, here.
                    context.sendToRemote(new LazyPacket() {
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

                public void requestWorkProofData(UUID parent, PowMethod powMethods) {
                    DataInOut dataOut = new DataInOut();
                    // The fields are written as parent, then powMethods, matching case 4 of
                    // makeLocal.
                    dataOut.writeByte(4);

                    String[] argsNames = new String[] { "parent", "powMethods" };
                    Object[] argsValues = new Object[] { parent, powMethods };
                    context.invokeRemoteMethodAfter("requestWorkProofData", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(context, parent, dataOut);
                    PowMethod.META.serialize(context, powMethods, dataOut);
                    context.sendToRemote(new LazyPacket() {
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

                public void resolveServers(Cloud serverIds) {
                    DataInOut dataOut = new DataInOut();
                    // The single Cloud field follows ID 5, matching case 5 of makeLocal.
                    dataOut.writeByte(5);

                    String[] argsNames = new String[] { "serverIds" };
                    Object[] argsValues = new Object[] { serverIds };
                    context.invokeRemoteMethodAfter("resolveServers", null, argsNames, argsValues);

                    Cloud.META.serialize(context, serverIds, dataOut);
                    context.sendToRemote(new LazyPacket() {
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

                public void setReturnKey(Key key) {
                    DataInOut dataOut = new DataInOut();
                    // The single Key field follows ID 6, matching case 6 of makeLocal.
                    dataOut.writeByte(6);

                    String[] argsNames = new String[] { "key" };
                    Object[] argsValues = new Object[] { key };
                    context.invokeRemoteMethodAfter("setReturnKey", null, argsNames, argsValues);

                    Key.META.serialize(context, key, dataOut);
                    context.sendToRemote(new LazyPacket() {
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

                public void recovery(UUID uid, Key oldMasterKey, Key newMasterKey) {
                    DataInOut dataOut = new DataInOut();
                    // The fields are written as uid, old key, then new key, matching case 8 of
                    // makeLocal and META_BODY in ServerRegistrationApiRecoveryArguments.
                    dataOut.writeByte(8);

                    String[] argsNames = new String[] { "uid", "oldMasterKey", "newMasterKey" };
                    Object[] argsValues = new Object[] { uid, oldMasterKey, newMasterKey };
                    context.invokeRemoteMethodAfter("recovery", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    Key.META.serialize(context, oldMasterKey, dataOut);
                    Key.META.serialize(context, newMasterKey, dataOut);
                    context.sendToRemote(new LazyPacket() {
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

        // Reports whether an ID belongs to this API. It must return true for exactly the IDs
        // handled in makeLocal, 4 through 8, and false for everything else, including 0 to 3.
        @Override
        public boolean isValidCommand(int commandId) {
            switch (commandId) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    return true;
                }

                default: {
                    return false;
                }
            }
        }

    };

}
