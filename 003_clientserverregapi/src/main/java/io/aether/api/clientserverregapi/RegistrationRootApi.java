/*
 * Defines the two-command root of the registration protocol and the codec that turns its calls
 * into byte frames and back. The proxy from makeRemote writes a command byte and the arguments,
 * then hands the frame to the shared FastFutureContext. On the receiving side, makeLocal reads
 * frames in a loop and calls the matching method of a local implementation. getAsymmetricPublicKey
 * is request-reply, matched through a request id that the context registers, while enter sends no
 * id and gets no reply. Command bytes 0 and 1 carry those replies back on the same stream.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.clientserverapi.ServerRegistrationApiStream;
import io.aether.api.common.CryptoLib;
import io.aether.api.common.SignedKey;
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

public interface RegistrationRootApi {

    /**
     * The number is the command byte that the proxy writes and makeLocal switches on; makeLocal
     * uses 0 and 1 for reply frames, so a method must not take them.
     */
    @Command(3)
    ARFuture<SignedKey> getAsymmetricPublicKey(CryptoLib cryptoLibId);

    /**
     * Returns nothing: no request id is sent, and case 4 of makeLocal writes no reply.
     */
    @Command(4)
    void enter(CryptoLib cryptoLibId, ServerRegistrationApiStream consumer);

    FastMetaApi<RegistrationRootApi, RegistrationRootApiRemote> META = new FastMetaApi<>() {

        @Override
        public void makeLocal(FastFutureContext serializeContext, DataIn in, RegistrationRootApi localApi) {
            // Each pass decodes one frame, so one buffer may hold several commands; the loop ends
            // when nothing is readable.
            for (;;) {
                if (!in.isReadable()) {
                    return;
                }
                byte commandId = in.readByte();
                switch (commandId) {
                case 0: // Response
                {
                    // A reply frame carries the request id in the META_REQUEST_ID encoding, then a
                    // payload that the registered FutureRec reads from the same stream.
                    Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                    FutureRec futureRec = serializeContext.getFuture(requestId);
                    // When getFuture finds nothing for the id, the reply is dropped.
                    if (futureRec != null) {
                        futureRec.onDone(in);
                    }
                }
                continue;
                case 1: // Error
                {
                    Integer requestId = (Integer) FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                    FutureRec futureRec = serializeContext.getFuture(requestId);
                    if (futureRec != null) {
                        futureRec.onError(in);
                    }
                }
                continue;
                case 3:/* public ARFuture<SignedKey> getAsymmetricPublicKey(CryptoLib cryptoLibId); */ {
                    // The request id is a plain int, matching writeInt in the proxy, and is kept
                    // to address the reply.
                    int requestId = in.readInt();
                    CryptoLib _cryptoLibId = CryptoLib.META.deserialize(serializeContext, in);
                    String[] argsNames = { "cryptoLib" };
                    Object[] argsValues = { _cryptoLibId };
                    // The hooks see the labels in argsNames, not the Java parameter names; the
                    // proxy passes the same labels to its own hook.
                    serializeContext.invokeLocalMethodBefore("getAsymmetricPublicKey", argsNames, argsValues);
                    serializeContext.regLocalFuture();
                    ARFuture<SignedKey> result = localApi.getAsymmetricPublicKey(_cryptoLibId);
                    serializeContext.invokeLocalMethodAfter("getAsymmetricPublicKey", result, argsNames, argsValues);
                    // On success the SignedKey becomes the reply payload under the same request
                    // id. On failure only the id goes back, and the caller's proxy turns that into
                    // a generic AetherException, so the cause never crosses the wire.
                    result.to((given) -> {
                        DataInOut data = new DataInOut();
                        SignedKey.META.serialize(serializeContext, (SignedKey) given, data);
                        serializeContext.sendResultToRemote(requestId, data.toArray());
                    });
                    result.onError(e -> serializeContext.sendErrorToRemote(requestId));
                }
                continue;
                case 4:/* public void enter(CryptoLib cryptoLibId, ServerRegistrationApiStream consumer); */ {
                    // No request id precedes the arguments, in line with the frame the proxy's
                    // enter writes.
                    CryptoLib _cryptoLibId = CryptoLib.META.deserialize(serializeContext, in);
                    ServerRegistrationApiStream consumerStream = ServerRegistrationApiStream.META.deserialize(serializeContext, in);

                    String[] argsNames = { "cryptoLib", "stream" };
                    Object[] argsValues = { _cryptoLibId, consumerStream };
                    serializeContext.invokeLocalMethodBefore("enter", argsNames, argsValues);
                    localApi.enter(_cryptoLibId, consumerStream);
                    serializeContext.invokeLocalMethodAfter("enter", null, argsNames, argsValues);
                }
                continue;
                default:
                    // An unknown command byte throws out of the loop, so frames after it in the
                    // buffer are not decoded.
                    throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }

        }

        @Override
        public RegistrationRootApiRemote makeRemote(FastFutureContext context) {
            // flush and getFastMetaContext only forward to the context this proxy was made with.
            return new RegistrationRootApiRemote() {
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
                public ARFuture<SignedKey> getAsymmetricPublicKey(CryptoLib cryptoLibId) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(3);

                    String[] argsNames = { "cryptoLib" };
                    Object[] argsValues = { cryptoLibId };
                    final ARFuture<SignedKey> result = ARFuture.make();
                    // The hook runs before the request is registered and sent, and it receives the
                    // still pending result future.
                    context.invokeRemoteMethodAfter("getAsymmetricPublicKey", result, argsNames, argsValues);
                    // regFuture returns the id that the peer echoes in its response or error
                    // frame; the FutureRec then decodes the SignedKey or fails the future.
                    final int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done(SignedKey.META.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // Frame order must match case 3 of makeLocal: command byte, int id, then the
                    // CryptoLib.
                    dataOut.writeInt(requestId);
                    CryptoLib.META.serialize(context, cryptoLibId, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(4)
                public void enter(CryptoLib cryptoLibId, ServerRegistrationApiStream consumer) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(4);

                    String[] argsNames = { "cryptoLib", "stream" };
                    Object[] argsValues = { cryptoLibId, consumer };
                    context.invokeRemoteMethodAfter("enter", null, argsNames, argsValues);
                    // Frame order is command byte, CryptoLib, then the stream, with no id, as case
                    // 4 of makeLocal reads it.
                    CryptoLib.META.serialize(context, cryptoLibId, dataOut);
                    ServerRegistrationApiStream.META.serialize(context, consumer, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

            };
        }

    };

}
