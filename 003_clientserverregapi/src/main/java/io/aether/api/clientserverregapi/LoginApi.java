/*
 * Declares the login API and its wire codec: reading the server time, login by uid and login by
 * alias. META.makeLocal reads a buffer as a run of one-byte command ids followed by their
 * arguments and dispatches each to a local implementation. Ids 0 and 1 are replies that complete
 * or fail futures this side registered earlier. META.makeRemote returns a proxy that encodes each
 * call as its id plus arguments and passes the bytes to the context. Only getTimeUTC returns a
 * value, so only it takes a request id and waits for a reply; the two login calls send nothing
 * back.
 */
package io.aether.api.clientserverregapi;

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

import java.util.UUID;

@SuppressWarnings("ALL")
public interface LoginApi {

    FastMetaApi<LoginApi, LoginApiRemote> META = new FastMetaApi<LoginApi, LoginApiRemote>() {
        @Override
        public void makeLocal(final FastFutureContext context, DataIn in, LoginApi localApi) {
            // One buffer may hold several commands back to back, and the loop runs until it is
            // empty. An unknown id throws, and commands already dispatched from this buffer stay
            // done.
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    case 0: { // return success
                        // A reply is the request id followed by a body that the record reads from
                        // the same stream. When no record exists for the id, the reply notifies no
                        // one.
                        Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if (futureRec != null) futureRec.onDone(in);
                        break;
                    }
                    case 1: { // return error
                        Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if (futureRec != null) futureRec.onError(in);
                        break;
                    }
                    case 3: { // getTimeUTC(void)(long)
                        // The request id is a raw 4-byte int, matching the proxy, which writes it
                        // with writeInt right after the command byte.
                        final int requestId = in.readInt();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        // The hooks get the method name and parallel arrays of argument names and
                        // values, which are empty here because getTimeUTC takes no arguments.
                        context.invokeLocalMethodBefore("getTimeUTC", argsNames, argsValues);
                        context.regLocalFuture();
                        final ARFuture<Long> r = localApi.getTimeUTC();
                        context.invokeLocalMethodAfter("getTimeUTC", r, argsNames, argsValues);
                        // the result is sent back once the future completes
                        r.to(v -> {
                            // The reply body is the bare 8-byte long, which the caller's FutureRec
                            // decodes with META_LONG.
                            final DataInOut d = new DataInOut();
                            d.writeLong(v);
                            context.sendResultToRemote(requestId, d.toArray());
                        });
                        // On failure an error reply goes back under the same id.
                        r.onError(e -> context.sendErrorToRemote(requestId));
                        break;
                    }
                    case 4: { // loginByUID(UUID, LoginStream)(void)
                        // Arguments are read in declaration order, uid and then LoginStream, the
                        // same order the proxy writes them. The LoginStream stays in converted
                        // form until the implementation accepts it with a converter.
                        UUID p_uid = (UUID) FastMeta.META_UUID.deserialize(context, in);
                        LoginStream p_data = (LoginStream) LoginStream.META.deserialize(context, in);
                        String[] argsNames = new String[]{"uid", "data"};
                        Object[] argsValues = new Object[]{p_uid, p_data};
                        context.invokeLocalMethodBefore("loginByUID", argsNames, argsValues);
                        // The method returns void, so no reply is sent; an exception thrown here
                        // leaves makeLocal and stops the rest of the buffer.
                        localApi.loginByUID(p_uid, p_data);
                        context.invokeLocalMethodAfter("loginByUID", null, argsNames, argsValues);
                        break;
                    }
                    case 5: { // loginByAlias(UUID, LoginStream)(void)
                        // Same layout as loginByUID, with an alias UUID in place of the uid.
                        UUID p_alias = (UUID) FastMeta.META_UUID.deserialize(context, in);
                        LoginStream p_data = (LoginStream) LoginStream.META.deserialize(context, in);
                        String[] argsNames = new String[]{"alias", "data"};
                        Object[] argsValues = new Object[]{p_alias, p_data};
                        context.invokeLocalMethodBefore("loginByAlias", argsNames, argsValues);
                        localApi.loginByAlias(p_alias, p_data);
                        context.invokeLocalMethodAfter("loginByAlias", null, argsNames, argsValues);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public LoginApiRemote makeRemote(final FastFutureContext context) {
            return new LoginApiRemote() {

                // Passes sendFuture to the context, which is what actually pushes the queued bytes
                // out.
                public void flush(AFuture sendFuture) {
                    context.flush(sendFuture);
                }

                public FastFutureContext getFastMetaContext() {
                    return context;
                }

                @Override
                @Command(3)
                public ARFuture<Long> getTimeUTC() {
                    // Wire format is byte 3 followed by the 4-byte request id, with no argument
                    // bytes.
                    DataInOut data = new DataInOut();
                    data.writeByte((byte) 3);

                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    final ARFuture<Long> result = ARFuture.make();
                    // The after-hook runs before anything is sent and receives the result future
                    // while it is still pending.
                    context.invokeRemoteMethodAfter("getTimeUTC", result, argsNames, argsValues);
                    // regFuture stores the record and returns the id that the peer echoes back in
                    // its 0 or 1 reply. onDone decodes the long; onError fails the result with a
                    // generic AetherException, because the error body carries no typed exception.
                    final int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done((Long) FastMeta.META_LONG.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });

                    // Registration comes before the send, so a reply that arrives at once still
                    // finds its record.
                    data.writeInt(requestId);
                    context.sendToRemote(data.toArray());
                    return result;
                }

                @Override
                @Command(4)
                public void loginByUID(UUID uid, LoginStream data) {
                    // Wire format is byte 4, the uid through META_UUID, then the LoginStream as a
                    // byte array; there is no request id because nothing comes back.
                    DataInOut out = new DataInOut();
                    out.writeByte((byte) 4);
                    String[] argsNames = new String[]{"uid", "data"};
                    Object[] argsValues = new Object[]{uid, data};

                    context.invokeRemoteMethodAfter("loginByUID", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, uid, out);
                    LoginStream.META.serialize(context, data, out);
                    context.sendToRemote(out.toArray());
                }

                @Override
                @Command(5)
                public void loginByAlias(UUID alias, LoginStream data) {
                    // Wire format is byte 5, the alias UUID, then the LoginStream, with the same
                    // layout as loginByUID.
                    DataInOut out = new DataInOut();
                    out.writeByte((byte) 5);
                    String[] argsNames = new String[]{"alias", "data"};
                    Object[] argsValues = new Object[]{alias, data};

                    context.invokeRemoteMethodAfter("loginByAlias", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(context, alias, out);
                    LoginStream.META.serialize(context, data, out);
                    context.sendToRemote(out.toArray());
                }
            };
        }
    };

    @Command(3)
    ARFuture<Long> getTimeUTC();

    @Command(4)
    void loginByUID(UUID uid, LoginStream data);

    @Command(5)
    void loginByAlias(UUID alias, LoginStream data);
}
