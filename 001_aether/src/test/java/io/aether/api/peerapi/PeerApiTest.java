/*
 * Tests the generated peer API the same way as the client/server test. Two MetaContextBase objects
 * stand for peers A and B, calls are logged by ClientServerApiTest.recorder, and bytes move
 * through flush, remoteDataToArray and makeLocal. A opens an enter session and calls inside it,
 * and B's answer to requestUid comes back inside another enter call. A second test checks that a
 * ToServerStream input that was never accepted still sends remoteApi calls through its onFlushData
 * hook.
 */
package io.aether.api.peerapi;

import io.aether.api.clientserverapi.AuthorizedApi;
import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static io.aether.api.clientserverapi.ClientServerApiTest.recorder;
import static org.junit.jupiter.api.Assertions.*;

class PeerApiTest {
    @Test
    void peerCallsArriveOnLocalImplementationAndReplyReturns() {
        UUID uid = UUID.randomUUID();
        List<String> aLog = new ArrayList<>();
        List<String> bLog = new ArrayList<>();
        MetaContextBase ctxA = new MetaContextBase();
        MetaContextBase ctxB = new MetaContextBase();

        // Peer B answers requestUid inside the session, and the session data goes back as enter.
        PeerRootApiRemote rootA = ctxB.makeRemote(PeerRootApi.META);
        ctxB.localApi = recorder(PeerRootApi.class, bLog, Map.of(
                "enter", a -> PeerSessionStream.V0.in(((PeerSessionStream) a[0]).asIn(),
                                r -> recorder(PeerAuthorizedApi.class, bLog, Map.of("requestUid", x -> r.sentUid())), "peer")
                        .onFlushData(d -> rootA.enter(PeerSessionStream.Out.send(d)))
                        .accept()));
        ctxA.localApi = recorder(PeerRootApi.class, aLog, Map.of(
                "enter", a -> PeerSessionStream.V0.in(((PeerSessionStream) a[0]).asIn(), r -> null, "peer").accept()));

        PeerRootApiRemote rootB = ctxA.makeRemote(PeerRootApi.META);
        rootB.nonce(77);
        rootB.hello((short) 3, new SignedKey[0], new SignedKey[0], new SignedKey[0], new short[]{1, 2});
        // The session remote's three calls travel inside the enter call, so B logs them after
        // enter.
        PeerAuthorizedApiRemote session = rootB.openEnter(r -> recorder(PeerAuthorizedApi.class, aLog, Map.of()), d -> d, "peer");
        session.sendMessage(new byte[]{1, 2});
        session.toServer(uid, (short) 4, new byte[]{5});
        session.requestUid();
        ctxA.flush();

        PeerRootApi.META.makeLocal(ctxB, new DataInOutStatic(ctxA.remoteDataToArray()));
        assertEquals(List.of("nonce[77]", "hello[3, [], [], [], [1, 2]]", "enter",
                "sendMessage[[1, 2]]", "toServer[" + uid + ", 4, [5]]", "requestUid"), bLog);
        ctxB.flush();
        // B's reply is decoded with PeerRootApi.META because it arrives as an enter call on A's
        // root API.
        PeerRootApi.META.makeLocal(ctxA, new DataInOutStatic(ctxB.remoteDataToArray()));
        assertEquals(List.of("enter", "sentUid[]"), aLog);
    }

    @Test
    void toServerRemoteApiBeforeAcceptKeepsTheFlushHook() {
        MetaContextBase parent = new MetaContextBase();
        DataInOut wire = new DataInOut();
        // An empty payload is enough to produce a ToServerStream whose input side can be taken.
        ToServerStream.META.serialize(parent, ToServerStream.Out.send(new byte[0]), wire);
        ToServerStream.In in = ToServerStream.META.deserialize(parent, wire).asIn();
        List<byte[]> flushed = new ArrayList<>();
        in.keys(c -> recorder(AuthorizedApi.class, new ArrayList<>(), Map.of()), "k").onFlushData(flushed::add);
        in.remoteApi().sendPingAck();
        // Flushing the parent context must reach the stream's own hook, giving exactly one flushed
        // block for the one call made.
        parent.flush();
        assertEquals(1, flushed.size());
    }
}
