/*
 * Defines three commands (hello, nonce and enter) and their binary codec over a MetaContext.
 * META.makeLocal reads a run of commands, each a one-byte id followed by its arguments. It decodes
 * each into an arguments object and calls the local implementation between the context's before
 * and after hooks. After each command it checks for an API switch and, if one applies, hands the
 * remaining input to the new API. makeRemote returns a proxy that encodes the same layout and
 * passes it to sendToRemote. openEnter connects this channel to a PeerAuthorizedApi by sending
 * flushed data as enter calls.
 */
package io.aether.api.peerapi;

import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.interfaces.AFunction;

/**
 * Api specification for PeerRootApi
 */
public interface PeerRootApi {
    /**
     * uidHash - short; serverKeys - SignedKey[]; peerSigns - SignedKey[]; peerKeys - SignedKey[]; requestUidHash - short[];
     */
    void hello(short uidHash, SignedKey[] serverKeys, SignedKey[] peerSigns, SignedKey[] peerKeys, short[] requestUidHash);

    /**
     * Unpacks the arguments object into the positional hello. makeLocal calls this overload, so an
     * implementation that overrides it receives the object directly.
     */
    default void hello(PeerRootApiHelloArguments arguments) {
        hello(arguments.getUidHash(), arguments.getServerKeys(), arguments.getPeerSigns(), arguments.getPeerKeys(), arguments.getRequestUidHash());
    }

    /**
     * data - int
     */
    void nonce(int data);

    /**
     * makeLocal uses this overload for command 6, unpacking the int the same way.
     */
    default void nonce(PeerRootApiNonceArguments arguments) {
        nonce(arguments.getData());
    }

    /**
     * stream - PeerSessionStream
     */
    void enter(PeerSessionStream stream);

    /**
     * makeLocal uses this overload for command 5.
     */
    default void enter(PeerRootApiEnterArguments arguments) {
        enter(arguments.getStream());
    }

    /**
     * Fast-meta api for PeerRootApi
     */
    FastMetaApi<PeerRootApi, PeerRootApiRemote> META = new FastMetaApi<PeerRootApi, PeerRootApiRemote>() {
        // Reads a pack-number count and rejects it unless that many elements of minElementSize
        // bytes each fit in the remaining input, which caps allocation before any element is read.
        // Example: with 10 bytes left and minElementSize 2, counts above 5 fail. Because the
        // division rounds down, 11 bytes left also allows at most 5.
        private int readArraySize(DataIn in, int minElementSize) {
            int size = DeserializerPackNumber.INSTANCE.put(in).intValue();
            if (size < 0 || size > in.getSizeForRead() / minElementSize) {
                throw new SecurityConnectionDropException("Array size out of bounds: " + size);
            }
            return size;
        }

        @Override
        public void makeLocal(MetaContext serializeContext, DataIn in) {
            // The context's local API is cast to PeerRootApi; a different type there causes a
            // ClassCastException.
            final PeerRootApi localApi = (PeerRootApi) serializeContext.getLocalApi();

            // The label lets the API-switch check below leave the loop from inside the nested if.
            read_data:
            while (in.isReadable()) {
                // Ids must match those written by makeRemote and accepted by isValidCommand: 4 is
                // hello, 5 is enter and 6 is nonce.
                byte commandId = in.readByte();
                switch (commandId) {
                    // Arguments are read in the order makeRemote writes them: uidHash, then three
                    // SignedKey arrays each preceded by its count, then the short array. The key
                    // arrays are bounded with a minimum element size of 1, and the short array
                    // with 2.
                    case 4: {
                        short uidHash = in.readShort();
                        int arraySize;
                        arraySize = readArraySize(in, 1);
                        SignedKey[] serverKeys = new SignedKey[arraySize];
                        for (int i = 0; i < arraySize; i++) {
                            serverKeys[i] = SignedKey.META.deserialize(serializeContext, in);
                        }
                        int peerSignsSize;
                        peerSignsSize = readArraySize(in, 1);
                        SignedKey[] peerSigns = new SignedKey[peerSignsSize];
                        for (int i = 0; i < peerSignsSize; i++) {
                            peerSigns[i] = SignedKey.META.deserialize(serializeContext, in);
                        }
                        int peerKeysSize;
                        peerKeysSize = readArraySize(in, 1);
                        SignedKey[] peerKeys = new SignedKey[peerKeysSize];
                        for (int i = 0; i < peerKeysSize; i++) {
                            peerKeys[i] = SignedKey.META.deserialize(serializeContext, in);
                        }
                        int requestUidHashSize;
                        requestUidHashSize = readArraySize(in, 2);
                        short[] requestUidHash = new short[requestUidHashSize];
                        for (int i = 0; i < requestUidHashSize; i++) {
                            requestUidHash[i] = in.readShort();
                        }
                        PeerRootApiHelloArguments arguments = new PeerRootApiHelloArguments(uidHash, serverKeys, peerSigns, peerKeys, requestUidHash);

                        final String[] argsNames = {"uidHash", "serverKeys", "peerSigns", "peerKeys", "requestUidHash"};
                        final Object[] argsValues = {uidHash, serverKeys, peerSigns, peerKeys, requestUidHash};

                        // The before hook sees the decoded values before the local call. The after
                        // hook runs only if the call returns normally, and receives null as the
                        // result because hello returns nothing.
                        serializeContext.invokeLocalMethodBefore("hello", argsNames, argsValues);
                        localApi.hello(arguments);
                        serializeContext.invokeLocalMethodAfter("hello", null, argsNames, argsValues);
                        break;
                    }

                    case 5: {
                        PeerSessionStream stream = PeerSessionStream.META.deserialize(serializeContext, in);
                        PeerRootApiEnterArguments arguments = new PeerRootApiEnterArguments(stream);

                        final String[] argsNames = {"stream"};
                        final Object[] argsValues = {stream};

                        serializeContext.invokeLocalMethodBefore("enter", argsNames, argsValues);
                        localApi.enter(arguments);
                        serializeContext.invokeLocalMethodAfter("enter", null, argsNames, argsValues);
                        break;
                    }

                    case 6: {
                        int data = in.readInt();
                        PeerRootApiNonceArguments arguments = new PeerRootApiNonceArguments(data);

                        final String[] argsNames = {"data"};
                        final Object[] argsValues = {data};

                        serializeContext.invokeLocalMethodBefore("nonce", argsNames, argsValues);
                        localApi.nonce(arguments);
                        serializeContext.invokeLocalMethodAfter("nonce", null, argsNames, argsValues);
                        break;
                    }

                    // An unknown id drops the connection, and no bytes after it are read.
                    default: {
                        throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                    }
                }

                // Checked after every command, so a switch takes effect between commands. The
                // remaining bytes belong to the new API and are decoded by it, and the loop ends
                // even when no bytes are left.
                FastMetaApi<?, ?> switchedMeta = serializeContext.applyLocalApiSwitch();
                if (switchedMeta != null) {
                    if (in.isReadable()) {
                        switchedMeta.makeLocal(serializeContext, in);
                    }
                    break read_data;
                }
            }
        }

        @Override
        public PeerRootApiRemote makeRemote(MetaContext localApi) {
            // Each proxy method builds a fresh buffer for every call, so calls share no state
            // apart from the context.
            return new PeerRootApiRemote() {
                @Override
                public MetaContext getFastMetaContext() {
                    return localApi;
                }

                @Override
                public void hello(short uidHash, SignedKey[] serverKeys, SignedKey[] peerSigns, SignedKey[] peerKeys, short[] requestUidHash) {
                    DataInOut dataOut = new DataInOut();

                    // The command byte is written first. The remote hook is then called with the
                    // arguments before they are serialized, and only after serialization is the
                    // packet handed to sendToRemote.
                    dataOut.writeByte(4);

                    final String[] argsNames = {"uidHash", "serverKeys", "peerSigns", "peerKeys", "requestUidHash"};
                    final Object[] argsValues = {uidHash, serverKeys, peerSigns, peerKeys, requestUidHash};
                    localApi.invokeRemoteMethodAfter("hello", null, argsNames, argsValues);

                    dataOut.writeShort(uidHash);
                    // Each array is written as its length followed by its elements, matching
                    // readArraySize and the loops in makeLocal. A null array throws
                    // NullPointerException here, after the hook has already run.
                    SerializerPackNumber.INSTANCE.put(dataOut, serverKeys.length);
                    for (SignedKey serverKey : serverKeys) {
                        SignedKey.META.serialize(localApi, serverKey, dataOut);
                    }
                    SerializerPackNumber.INSTANCE.put(dataOut, peerSigns.length);
                    for (SignedKey peerSign : peerSigns) {
                        SignedKey.META.serialize(localApi, peerSign, dataOut);
                    }
                    SerializerPackNumber.INSTANCE.put(dataOut, peerKeys.length);
                    for (SignedKey peerKey : peerKeys) {
                        SignedKey.META.serialize(localApi, peerKey, dataOut);
                    }
                    SerializerPackNumber.INSTANCE.put(dataOut, requestUidHash.length);
                    for (short requestUid : requestUidHash) {
                        dataOut.writeShort(requestUid);
                    }

                    // The LazyPacket reports the buffered byte count as its size and copies the
                    // whole buffer into the output when serialized.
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
                public void nonce(int data) {
                    DataInOut dataOut = new DataInOut();

                    // nonce uses id 6, and the int follows the id.
                    dataOut.writeByte(6);

                    final String[] argsNames = {"data"};
                    final Object[] argsValues = {data};
                    localApi.invokeRemoteMethodAfter("nonce", null, argsNames, argsValues);

                    dataOut.writeInt(data);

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
                public void enter(PeerSessionStream stream) {
                    DataInOut dataOut = new DataInOut();

                    // enter uses id 5, and the stream after it is encoded by
                    // PeerSessionStream.META.
                    dataOut.writeByte(5);

                    final String[] argsNames = {"stream"};
                    final Object[] argsValues = {stream};
                    localApi.invokeRemoteMethodAfter("enter", null, argsNames, argsValues);

                    PeerSessionStream.META.serialize(localApi, stream, dataOut);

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

                // The lambda passed to findContext, when applied to a context, registers a flush
                // handler on it. That handler converts flushed data with converter and sends it as
                // an enter call carrying PeerSessionStream.Out.send. The lambda then returns what
                // factory makes from that context's PeerAuthorizedApi remote. The
                // PeerAuthorizedApiRemote returned to the caller comes from calling makeRemote on
                // the value findContext returns.
                @Override
                public PeerAuthorizedApiRemote openEnter(AFunction<PeerAuthorizedApiRemote, PeerAuthorizedApi> factory, BytesConverter converter, Object... keys) {
                    return localApi.findContext(ctx -> {
                        ctx.onFlushData(data -> {
                            enter(PeerSessionStream.Out.send(converter.apply(data)));
                        });
                        return factory.apply(ctx.makeRemote(PeerAuthorizedApi.META));
                    }, keys)
                            .makeRemote(PeerAuthorizedApi.META);
                }
            };
        }

        // Accepts exactly the ids handled in makeLocal. Adding a command needs a matching case
        // here, in makeLocal and in makeRemote.
        @Override
        public boolean isValidCommand(int commandId) {
            switch (commandId) {
                case 4:
                case 5:
                case 6:
                    return true;
                default:
                    return false;
            }
        }
    };
}
