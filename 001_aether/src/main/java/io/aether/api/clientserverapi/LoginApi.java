/*
 * Defines the login command set and its binary codec, META, which maps each command to a one-byte
 * id from 3 to 8. On receipt, makeLocal reads the id, then the arguments in a fixed order, and
 * wraps them in an arguments object. It calls the local implementation between the context's
 * before and after hooks. makeRemote builds a proxy that does the reverse: it writes the id and
 * arguments into a buffer and hands it to the context as a lazy packet. Each open* method ties a
 * nested context to one login command, so that context's flushed bytes travel as LoginStream
 * payloads of that command.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.interfaces.AFunction;

import java.util.UUID;

public interface LoginApi {

    /**
     * Command ids must stay in step across makeLocal, makeRemote and isValidCommand. A change to
     * one id or argument order in only one place makes the two sides misread each other's bytes.
     */
    static final io.aether.net.fastMeta.FastMetaApi<LoginApi, LoginApiRemote> META = new io.aether.net.fastMeta.FastMetaApi<LoginApi, LoginApiRemote>() {
        @Override
        public void makeLocal(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            // The cast assumes the context's local API implements LoginApi; any other object fails
            // here with a ClassCastException before a byte is read.
            LoginApi localApi = (LoginApi) context.getLocalApi();
            // Commands are decoded back to back until the input is exhausted, so one incoming
            // buffer may carry several commands.
            while (in.isReadable()) {
                // The id byte comes first, and the arguments follow in exactly the order the
                // matching proxy method wrote them.
                byte commandId = in.readByte();
                switch (commandId) {
                    // getTimeUTC carries no arguments, so only the id byte is consumed and the
                    // hooks receive empty name and value arrays.
                    case 3: {
                        LoginApiGetTimeUTCArguments arguments = new LoginApiGetTimeUTCArguments();
                        String[] argsNames = new String[0];
                        Object[] argsValues = new Object[0];
                        context.invokeLocalMethodBefore("getTimeUTC", argsNames, argsValues);
                        localApi.getTimeUTC(arguments);
                        // The after hook gets null as the result because every command here
                        // returns void.
                        context.invokeLocalMethodAfter("getTimeUTC", null, argsNames, argsValues);
                        break;
                    }
                    case 4: {
                        // The UUID is read before the LoginStream, the same order loginByUID in
                        // makeRemote writes them.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        LoginStream data = LoginStream.META.deserialize(context, in);
                        LoginApiLoginByUIDArguments arguments = new LoginApiLoginByUIDArguments(uid, data);
                        String[] argsNames = {"uid", "data"};
                        Object[] argsValues = {uid, data};
                        context.invokeLocalMethodBefore("loginByUID", argsNames, argsValues);
                        localApi.loginByUID(arguments);
                        context.invokeLocalMethodAfter("loginByUID", null, argsNames, argsValues);
                        break;
                    }
                    case 5: {
                        // Same layout as command 4: a UUID, then a LoginStream.
                        UUID alias = FastMeta.META_UUID.deserialize(context, in);
                        LoginStream data = LoginStream.META.deserialize(context, in);
                        LoginApiLoginByAliasArguments arguments = new LoginApiLoginByAliasArguments(alias, data);
                        String[] argsNames = {"alias", "data"};
                        Object[] argsValues = {alias, data};
                        context.invokeLocalMethodBefore("loginByAlias", argsNames, argsValues);
                        localApi.loginByAlias(arguments);
                        context.invokeLocalMethodAfter("loginByAlias", null, argsNames, argsValues);
                        break;
                    }
                    case 6: {
                        // Like getTimeUTC, the command is only its id byte.
                        LoginApiGetMyIpArguments arguments = new LoginApiGetMyIpArguments();
                        String[] argsNames = new String[0];
                        Object[] argsValues = new Object[0];
                        context.invokeLocalMethodBefore("getMyIp", argsNames, argsValues);
                        localApi.getMyIp(arguments);
                        context.invokeLocalMethodAfter("getMyIp", null, argsNames, argsValues);
                        break;
                    }
                    case 7: {
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        // backId is a raw two-byte short sitting between the UUID and the stream,
                        // the position where loginByUIDMulti writes it.
                        short backId = in.readShort();
                        LoginStream data = LoginStream.META.deserialize(context, in);
                        LoginApiLoginByUIDMultiArguments arguments = new LoginApiLoginByUIDMultiArguments(uid, backId, data);
                        String[] argsNames = {"uid", "backId", "data"};
                        Object[] argsValues = {uid, backId, data};
                        context.invokeLocalMethodBefore("loginByUIDMulti", argsNames, argsValues);
                        localApi.loginByUIDMulti(arguments);
                        context.invokeLocalMethodAfter("loginByUIDMulti", null, argsNames, argsValues);
                        break;
                    }
                    case 8: {
                        UUID alias = FastMeta.META_UUID.deserialize(context, in);
                        // Same layout as command 7: UUID, two-byte backId, then the stream.
                        short backId = in.readShort();
                        LoginStream data = LoginStream.META.deserialize(context, in);
                        LoginApiLoginByAliasMultiArguments arguments = new LoginApiLoginByAliasMultiArguments(alias, backId, data);
                        String[] argsNames = {"alias", "backId", "data"};
                        Object[] argsValues = {alias, backId, data};
                        context.invokeLocalMethodBefore("loginByAliasMulti", argsNames, argsValues);
                        localApi.loginByAliasMulti(arguments);
                        context.invokeLocalMethodAfter("loginByAliasMulti", null, argsNames, argsValues);
                        break;
                    }
                    default:
                        // An unknown id drops the connection rather than skipping ahead, because
                        // without a known layout the following bytes cannot be located.
                        throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                }
                // If a command switched the local API, the remaining bytes belong to the new one
                io.aether.net.fastMeta.FastMetaApi<?, ?> switchedMeta = context.applyLocalApiSwitch();
                // After a switch this decoder returns at once, so it never reads bytes meant for
                // the new API. The new codec is called only if bytes remain, and it is not called
                // on an empty tail.
                if (switchedMeta != null) {
                    if (in.isReadable())
                        switchedMeta.makeLocal(context, in);
                    return;
                }
            }
        }

        @Override
        public LoginApiRemote makeRemote(io.aether.net.fastMeta.MetaContext context) {
            // The proxy captures this context; every call builds its own buffer, so calls share no
            // write state.
            return new LoginApiRemote() {
                @Override
                public io.aether.net.fastMeta.MetaContext getFastMetaContext() {
                    return context;
                }

                @Override
                public void getTimeUTC() {
                    // The whole command is written into a private buffer first, then wrapped in a
                    // LazyPacket whose size and serialize both read from that buffer.
                    io.aether.utils.dataio.DataInOut dataOut = new io.aether.utils.dataio.DataInOut();
                    dataOut.writeByte(3);
                    String[] argsNames = new String[0];
                    Object[] argsValues = new Object[0];
                    // The remote hook runs before the packet is handed to sendToRemote; in methods
                    // with arguments it also runs before they are written into the buffer.
                    context.invokeRemoteMethodAfter("getTimeUTC", null, argsNames, argsValues);
                    context.sendToRemote(new io.aether.net.fastMeta.LazyPacket() {
                        @Override
                        public int size() {
                            // The packet reports the buffer's readable size, which is the id byte
                            // plus any argument bytes written before sending.
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(io.aether.utils.dataio.DataOut out) {
                            // The prepared buffer is copied into the output only when the packet
                            // is serialized.
                            out.write(dataOut);
                        }
                    });
                }

                @Override
                public void loginByUID(UUID uid, LoginStream data) {
                    io.aether.utils.dataio.DataInOut dataOut = new io.aether.utils.dataio.DataInOut();
                    dataOut.writeByte(4);
                    String[] argsNames = new String[]{"uid", "data"};
                    Object[] argsValues = new Object[]{uid, data};
                    context.invokeRemoteMethodAfter("loginByUID", null, argsNames, argsValues);
                    // UUID first, then the stream, matching case 4 of makeLocal.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    LoginStream.META.serialize(context, data, dataOut);
                    context.sendToRemote(new io.aether.net.fastMeta.LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(io.aether.utils.dataio.DataOut out) {
                            out.write(dataOut);
                        }
                    });
                }

                @Override
                public AuthorizedApiRemote openLoginByUID(UUID uid, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, io.aether.net.fastMeta.BytesConverter converter, Object... keys) {
                    return context.findContext(ctx -> {
                        ctx.onFlushData(data -> loginByUID(uid, LoginStream.Out.send(converter.apply(data))));
                        return factory.apply(ctx.makeRemote(AuthorizedApi.META));
                    }, keys).makeRemote(AuthorizedApi.META);
                }

                @Override
                public void loginByAlias(UUID alias, LoginStream data) {
                    io.aether.utils.dataio.DataInOut dataOut = new io.aether.utils.dataio.DataInOut();
                    dataOut.writeByte(5);
                    String[] argsNames = new String[]{"alias", "data"};
                    Object[] argsValues = new Object[]{alias, data};
                    context.invokeRemoteMethodAfter("loginByAlias", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, alias, dataOut);
                    LoginStream.META.serialize(context, data, dataOut);
                    context.sendToRemote(new io.aether.net.fastMeta.LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(io.aether.utils.dataio.DataOut out) {
                            out.write(dataOut);
                        }
                    });
                }

                @Override
                public AuthorizedApiRemote openLoginByAlias(UUID alias, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, io.aether.net.fastMeta.BytesConverter converter, Object... keys) {
                    return context.findContext(ctx -> {
                        ctx.onFlushData(data -> loginByAlias(alias, LoginStream.Out.send(converter.apply(data))));
                        return factory.apply(ctx.makeRemote(AuthorizedApi.META));
                    }, keys).makeRemote(AuthorizedApi.META);
                }

                @Override
                public void getMyIp() {
                    io.aether.utils.dataio.DataInOut dataOut = new io.aether.utils.dataio.DataInOut();
                    // Id 6 alone makes up the whole command.
                    dataOut.writeByte(6);
                    String[] argsNames = new String[0];
                    Object[] argsValues = new Object[0];
                    context.invokeRemoteMethodAfter("getMyIp", null, argsNames, argsValues);
                    context.sendToRemote(new io.aether.net.fastMeta.LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(io.aether.utils.dataio.DataOut out) {
                            out.write(dataOut);
                        }
                    });
                }

                @Override
                public void loginByUIDMulti(UUID uid, short backId, LoginStream data) {
                    io.aether.utils.dataio.DataInOut dataOut = new io.aether.utils.dataio.DataInOut();
                    dataOut.writeByte(7);
                    String[] argsNames = new String[]{"uid", "backId", "data"};
                    Object[] argsValues = new Object[]{uid, backId, data};
                    context.invokeRemoteMethodAfter("loginByUIDMulti", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    // backId goes between the UUID and the stream, the layout case 7 of makeLocal
                    // reads.
                    dataOut.writeShort(backId);
                    LoginStream.META.serialize(context, data, dataOut);
                    context.sendToRemote(new io.aether.net.fastMeta.LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(io.aether.utils.dataio.DataOut out) {
                            out.write(dataOut);
                        }
                    });
                }

                @Override
                public AuthorizedApiRemote openLoginByUIDMulti(UUID uid, short backId, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, io.aether.net.fastMeta.BytesConverter converter, Object... keys) {
                    return context.findContext(ctx -> {
                        ctx.onFlushData(data -> loginByUIDMulti(uid, backId, LoginStream.Out.send(converter.apply(data))));
                        return factory.apply(ctx.makeRemote(AuthorizedApi.META));
                    }, keys).makeRemote(AuthorizedApi.META);
                }

                @Override
                public void loginByAliasMulti(UUID alias, short backId, LoginStream data) {
                    io.aether.utils.dataio.DataInOut dataOut = new io.aether.utils.dataio.DataInOut();
                    dataOut.writeByte(8);
                    String[] argsNames = new String[]{"alias", "backId", "data"};
                    Object[] argsValues = new Object[]{alias, backId, data};
                    context.invokeRemoteMethodAfter("loginByAliasMulti", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, alias, dataOut);
                    // Same placement of backId as in loginByUIDMulti, matching case 8 of
                    // makeLocal.
                    dataOut.writeShort(backId);
                    LoginStream.META.serialize(context, data, dataOut);
                    context.sendToRemote(new io.aether.net.fastMeta.LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(io.aether.utils.dataio.DataOut out) {
                            out.write(dataOut);
                        }
                    });
                }

                @Override
                public AuthorizedApiRemote openLoginByAliasMulti(UUID alias, short backId, AFunction<AuthorizedApiRemote, ClientApiSafe> factory, io.aether.net.fastMeta.BytesConverter converter, Object... keys) {
                    return context.findContext(ctx -> {
                        ctx.onFlushData(data -> loginByAliasMulti(alias, backId, LoginStream.Out.send(converter.apply(data))));
                        return factory.apply(ctx.makeRemote(AuthorizedApi.META));
                    }, keys).makeRemote(AuthorizedApi.META);
                }
            };
        }

        // Returns true exactly for the ids makeLocal handles, 3 through 8; for example, 2 or 9
        // give false.
        @Override
        public boolean isValidCommand(int commandId) {
            switch (commandId) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    return true;
                default:
                    return false;
            }
        }
    };

    // getTimeUTC

    void getTimeUTC();

    /**
     * makeLocal calls these argument-object overloads. Each one unpacks its fields and forwards to
     * the plain method, so an implementation may override either form.
     */
    default void getTimeUTC(LoginApiGetTimeUTCArguments arguments) {
        getTimeUTC();
    }

    // loginByUID

    void loginByUID(UUID uid, LoginStream data);

    default void loginByUID(LoginApiLoginByUIDArguments arguments) {
        // Getter order follows the plain method's parameter order: uid, then data.
        loginByUID(arguments.getUid(), arguments.getData());
    }

    // loginByAlias

    void loginByAlias(UUID alias, LoginStream data);

    default void loginByAlias(LoginApiLoginByAliasArguments arguments) {
        loginByAlias(arguments.getAlias(), arguments.getData());
    }

    // getMyIp

    void getMyIp();

    default void getMyIp(LoginApiGetMyIpArguments arguments) {
        getMyIp();
    }

    // loginByUIDMulti

    void loginByUIDMulti(UUID uid, short backId, LoginStream data);

    default void loginByUIDMulti(LoginApiLoginByUIDMultiArguments arguments) {
        // The fields are forwarded in the order uid, backId, data, as the three-argument method
        // expects.
        loginByUIDMulti(arguments.getUid(), arguments.getBackId(), arguments.getData());
    }

    // loginByAliasMulti

    void loginByAliasMulti(UUID alias, short backId, LoginStream data);

    default void loginByAliasMulti(LoginApiLoginByAliasMultiArguments arguments) {
        // The alias, backId and data are forwarded unchanged to the plain method.
        loginByAliasMulti(arguments.getAlias(), arguments.getBackId(), arguments.getData());
    }

}
