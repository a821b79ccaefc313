/*
 * Tests the old-generation request/reply path of FastApiContext with a hand-written FastMetaApi
 * for a one-method TimeApi. A call goes out as command 3 with a request id from regFuture, and the
 * reply comes back as command 0 (done) or 1 (error), found again by that id through getFuture. The
 * tests move bytes between client and server contexts by hand with remoteDataToArray and
 * makeLocal, so no network or timer is involved. The last test feeds the current-generation
 * PeerRootApi through the same old contexts.
 */
package io.aether.net.fastMeta;

import io.aether.api.peerapi.PeerRootApi;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.*;

class FastApiContextTest {

    /**
     * A request/reply API of the old generation, written the way its generated APIs are: command
     * 3 carries a request id, the reply comes back as command 0 or 1 with that id.
     */
    interface TimeApi {
        ARFuture<Long> time(int zone);
    }

    interface TimeApiRemote extends TimeApi, RemoteApi {
    }

    /**
     * makeLocal loops while input remains, so one buffer can carry several commands back to back.
     * Each branch must read its whole layout before the next byte is taken as a command id. An
     * unknown id throws and ends the loop.
     */
    static final FastMetaApi<TimeApi, TimeApiRemote> META = new FastMetaApi<>() {
        @Override
        public void makeLocal(FastFutureContext context, DataIn in, TimeApi localApi) {
            while (in.isReadable()) {
                byte commandId = in.readByte();
                switch (commandId) {
                    case 0 -> {
                        // A null record means the id was never registered or was already answered,
                        // as the second test checks, and the reply is skipped.
                        FutureRec rec = context.getFuture(FastMeta.META_REQUEST_ID.deserialize(context, in));
                        if (rec != null) rec.onDone(in);
                    }
                    case 1 -> {
                        FutureRec rec = context.getFuture(FastMeta.META_REQUEST_ID.deserialize(context, in));
                        if (rec != null) rec.onError(in);
                    }
                    case 3 -> {
                        // The request layout is id then zone, both 4-byte ints, in the order the
                        // remote proxy writes them in time().
                        int requestId = in.readInt();
                        int zone = in.readInt();
                        // The reply is sent only when the local future completes.
                        // sendResultToRemote pairs requestId with the serialized long, which the
                        // caller's command 0 branch reads back with META_LONG.
                        localApi.time(zone).to(v -> {
                            DataInOut d = new DataInOut();
                            d.writeLong(v);
                            context.sendResultToRemote(requestId, d.toArray());
                        });
                    }
                    default -> throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public TimeApiRemote makeRemote(FastFutureContext context) {
            return new TimeApiRemote() {
                @Override
                public FastFutureContext getFastMetaContext() {
                    return context;
                }

                @Override
                public void flush(AFuture sendFuture) {
                    context.flush(sendFuture);
                }

                @Override
                public ARFuture<Long> time(int zone) {
                    ARFuture<Long> result = ARFuture.make();
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            result.done(FastMeta.META_LONG.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("remote failed"));
                        }
                    });
                    DataInOut data = new DataInOut();
                    data.writeByte(3);
                    data.writeInt(requestId);
                    data.writeInt(zone);
                    // sendToRemote only queues bytes in the context; they leave on flush, or the
                    // tests take them with remoteDataToArray.
                    context.sendToRemote(data.toArray());
                    return result;
                }
            };
        }
    };

    /**
     * A call queued in RemoteApiFuture is written into the caller's context with a registered
     * request id; the server answers through sendResultToRemote and the reply settles the
     * caller's future through getFuture.
     */
    @Test
    void requestIsSettledByItsReply() {
        FastApiContext client = new FastApiContext();
        // The server's local API answers zone z with 1000 + z, so time(5) must settle to 1005.
        FastApiContextLocal<TimeApi> server = new FastApiContextLocal<>((TimeApi) zone -> ARFuture.of(1000L + zone));

        // RemoteApiFuture holds the call until executeAll binds it to a context, so runRes returns
        // a future before any bytes exist.
        RemoteApiFuture<TimeApiRemote> calls = new RemoteApiFuture<>(META);
        ARFuture<Long> answer = calls.runRes(api -> api.time(5));
        AFuture sent = AFuture.make();
        calls.executeAll(client, sent);
        client.makeRemote(META).flush(sent);
        assertTrue(sent.isDone());

        // ARFuture.of is already done, so the server writes its reply during this makeLocal. The
        // client decodes with a null local API, which works only because replies (commands 0 and
        // 1) never touch it.
        META.makeLocal(server, client.remoteDataToArray(), server.localApi);
        META.makeLocal(client, server.remoteDataToArray(), null);
        assertEquals(1005L, answer.getNow());
    }

    /**
     * A reply whose request id was never registered, or was already answered, is dropped and
     * leaves other pending requests alone; an error reply fails the caller's future.
     */
    @Test
    void repliesForUnknownRequestIdsAreIgnored() {
        FastApiContext client = new FastApiContext();
        ARFuture<Long> pending = client.makeRemote(META).time(1);
        // The request is parsed by hand to learn the registered id: skip the command byte, then
        // read the id.
        DataIn request = new DataInOutStatic(client.remoteDataToArray());
        request.readByte();
        int id = request.readInt();

        FastApiContext server = new FastApiContext();
        // A reply for an id that was never registered must leave pending unsettled.
        server.sendResultToRemote(id + 100);
        META.makeLocal(client, server.remoteDataToArray(), null);
        assertFalse(pending.isDone());

        // A hand-built error reply: command 1, then the id written as an int, the same way command
        // 3 carries its id.
        DataInOut error = new DataInOut();
        error.writeByte(1);
        error.writeInt(id);
        META.makeLocal(client, error.toArray(), null);
        assertInstanceOf(AetherException.class, pending.getError());
        assertNull(client.getFuture(id));
    }

    /**
     * A current-generation API served through an old-generation context: the three-argument
     * makeLocal calls the local API handed in and leaves the context's own in place, and a
     * FastApiContextLocal hands its localApi to the two-argument form.
     */
    @Test
    void currentGenerationApiReachesTheLocalApiOfAnOldContext() {
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        PeerRootApi api = MetaContextRpcTest.recorder(PeerRootApi.class, got, null);
        FastApiContext client = new FastApiContext();
        client.makeRemote(PeerRootApi.META).nonce(1);
        FastApiContextLocal<PeerRootApi> server = new FastApiContextLocal<>(MetaContextRpcTest.recorder(PeerRootApi.class, new LinkedBlockingQueue<>(), null));
        // The three-argument form delivers nonce(1) to api, which records into got, and not to the
        // server's own recorder.
        PeerRootApi.META.makeLocal(server, client.remoteDataToArray(), api);
        assertNotSame(api, server.getLocalApi());

        FastApiContextLocal<PeerRootApi> local = new FastApiContextLocal<>(api);
        client.makeRemote(PeerRootApi.META).nonce(2);
        // The two-argument form uses the FastApiContextLocal's own localApi, so nonce(2) lands in
        // got after nonce(1).
        PeerRootApi.META.makeLocal(local, new DataInOutStatic(client.remoteDataToArray()));
        assertEquals(List.of("nonce[1]", "nonce[2]"), List.copyOf(got));
    }
}
