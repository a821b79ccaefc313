/*
 * Defines the registration root protocol, with three calls (getAsymmetricPublicKey, enter and
 * getMyIp), and the META codec that carries them over a MetaContext. On the sending side,
 * makeRemote returns a proxy. For each call it writes a one-byte command id and the serialized
 * arguments into a fresh buffer, then hands that buffer to the context as a lazy packet. On the
 * receiving side, makeLocal reads command ids in a loop, decodes the arguments in the order they
 * were written, and calls the local implementation between the context's before and after hooks.
 * After any command the context may switch to another API, and the remaining bytes then belong to
 * that API.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.CryptoLib;
import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.interfaces.AFunction;

public interface RegistrationRootApi {

    /**
     * The ids 3, 4 and 6 must agree across makeLocal, the proxy methods in makeRemote, and
     * isValidCommand, because the id byte is the only thing on the wire that tells the commands
     * apart.
     */
    public static final FastMetaApi<RegistrationRootApi, RegistrationRootApiRemote> META = new FastMetaApi<RegistrationRootApi, RegistrationRootApiRemote>() {
        @Override
        public void makeLocal(MetaContext context, DataIn in) {
            RegistrationRootApi localApi = (RegistrationRootApi) context.getLocalApi();
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    case 3:
                        // The arguments are read in the same order the remote proxy wrote them.
                        // Changing the order on one side breaks the other.
                        CryptoLib var3_0 = CryptoLib.META.deserialize(context, in);
                        RegistrationRootApiGetAsymmetricPublicKeyArguments arguments0 = new RegistrationRootApiGetAsymmetricPublicKeyArguments(var3_0);

                        String[] argsNames0 = new String[]{"cryptoLib"};
                        Object[] argsValues0 = new Object[]{var3_0};
                        // Hooks receive the parameter names and values side by side. The
                        // after-hook gets null as its result because every call here returns void.
                        context.invokeLocalMethodBefore("getAsymmetricPublicKey", argsNames0, argsValues0);
                        localApi.getAsymmetricPublicKey(arguments0);
                        context.invokeLocalMethodAfter("getAsymmetricPublicKey", null, argsNames0, argsValues0);
                        break;
                    
                    case 4:
                        CryptoLib var4_0 = CryptoLib.META.deserialize(context, in);
                        // For enter, the stream is decoded only after cryptoLib, which matches the
                        // write order in the enter proxy.
                        ServerRegistrationApiStream var4_1 = ServerRegistrationApiStream.META.deserialize(context, in);
                        RegistrationRootApiEnterArguments arguments1 = new RegistrationRootApiEnterArguments(var4_0, var4_1);

                        String[] argsNames1 = new String[]{"cryptoLib", "stream"};
                        Object[] argsValues1 = new Object[]{var4_0, var4_1};
                        context.invokeLocalMethodBefore("enter", argsNames1, argsValues1);
                        localApi.enter(arguments1);
                        context.invokeLocalMethodAfter("enter", null, argsNames1, argsValues1);
                        break;
                    
                    case 6:
                        // getMyIp carries no arguments, so nothing more is read after its id byte.
                        RegistrationRootApiGetMyIpArguments arguments3 = new RegistrationRootApiGetMyIpArguments();

                        String[] argsNames3 = new String[]{};
                        Object[] argsValues3 = new Object[]{};
                        context.invokeLocalMethodBefore("getMyIp", argsNames3, argsValues3);
                        localApi.getMyIp(arguments3);
                        context.invokeLocalMethodAfter("getMyIp", null, argsNames3, argsValues3);
                        break;
                    
                    // Any other byte drops the connection rather than being skipped. Commands
                    // carry no length prefix, so the bytes after an unknown id could not be
                    // stepped over.
                    default:
                        throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                }
                // Checked after every command. If that command made the context switch APIs, the
                // leftover bytes go to the new API's makeLocal and this loop stops, so none of
                // them is read as a RegistrationRootApi command.
                FastMetaApi<?, ?> switchedMeta = context.applyLocalApiSwitch();
                if (switchedMeta != null) {
                    if (in.isReadable()) {
                        switchedMeta.makeLocal(context, in);
                    }
                    return;
                }
            }
            return;
        }

        @Override
        public RegistrationRootApiRemote makeRemote(MetaContext context) {
            // Each proxy call builds its own buffer, so calls share no state besides the captured
            // context.
            return new RegistrationRootApiRemote() {
                @Override
                public MetaContext getFastMetaContext() {
                    return context;
                }

                @Override
                public void getAsymmetricPublicKey(CryptoLib cryptoLib) {
                    DataInOut dataOut = new DataInOut();
                    // Id 3 must match case 3 in makeLocal.
                    dataOut.writeByte(3);

                    String[] argsNames0 = new String[]{"cryptoLib"};
                    Object[] argsValues0 = new Object[]{cryptoLib};
                    // The remote hook runs before the arguments are encoded and before the packet
                    // is handed to the context.
                    context.invokeRemoteMethodAfter("getAsymmetricPublicKey", null, argsNames0, argsValues0);

                    CryptoLib.META.serialize(context, cryptoLib, dataOut);

                    // The buffer is already complete here, so size() and serialize() report the
                    // finished bytes whenever the context asks for them.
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
                
                @Override
                public void enter(CryptoLib cryptoLib, ServerRegistrationApiStream stream) {
                    DataInOut dataOut = new DataInOut();
                    // Id 4 is followed by cryptoLib and then the stream, the order that case 4
                    // reads.
                    dataOut.writeByte(4);

                    String[] argsNames1 = new String[]{"cryptoLib", "stream"};
                    Object[] argsValues1 = new Object[]{cryptoLib, stream};
                    context.invokeRemoteMethodAfter("enter", null, argsNames1, argsValues1);

                    CryptoLib.META.serialize(context, cryptoLib, dataOut);
                    ServerRegistrationApiStream.META.serialize(context, stream, dataOut);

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

                @Override
                public ServerRegistrationApiRemote openEnter(CryptoLib cryptoLib, AFunction<ServerRegistrationApiRemote, ?> factory, BytesConverter converter, Object... keys) {
                    return context.findContext(ctx -> {
                        // Whenever that context flushes data, the bytes pass through converter and
                        // are wrapped as an outgoing ServerRegistrationApiStream. They are then
                        // sent with enter under the given cryptoLib.
                        ctx.onFlushData(data -> this.enter(cryptoLib, ServerRegistrationApiStream.Out.send(converter.apply(data))));
                        return factory.apply(ctx.makeRemote(ServerRegistrationApi.META));
                    }, keys).makeRemote(ServerRegistrationApi.META);
                }

                @Override
                public void getMyIp() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(6);

                    String[] argsNames3 = new String[]{};
                    Object[] argsValues3 = new Object[]{};
                    context.invokeRemoteMethodAfter("getMyIp", null, argsNames3, argsValues3);


                    // This packet holds only the id byte 6, since getMyIp has no arguments to
                    // encode.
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

        @Override
        public boolean isValidCommand(int commandId) {
            switch (commandId) {
                case 3:
                
                case 4:
                
                case 6:
                
                    return true;
                default:
                    return false;
            }
        }
    };
    
    void getAsymmetricPublicKey(CryptoLib cryptoLib);
    
    /**
     * Unpacks the argument object built in makeLocal into the plain signature, so an
     * implementation only needs to provide the plain methods.
     */
    default void getAsymmetricPublicKey(RegistrationRootApiGetAsymmetricPublicKeyArguments arguments) {
        this.getAsymmetricPublicKey(arguments.getCryptoLib());
    }
    
    void enter(CryptoLib cryptoLib, ServerRegistrationApiStream stream);
    
    /**
     * Forwards both fields in declaration order to the plain enter.
     */
    default void enter(RegistrationRootApiEnterArguments arguments) {
        this.enter(arguments.getCryptoLib(), arguments.getStream());
    }
    
    void getMyIp();
    
    /**
     * The argument object has no fields, so it is simply dropped.
     */
    default void getMyIp(RegistrationRootApiGetMyIpArguments arguments) {
        this.getMyIp();
    }
    
}
