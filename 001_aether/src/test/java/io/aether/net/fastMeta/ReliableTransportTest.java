package io.aether.net.fastMeta;

import io.aether.api.peerapi.PeerRootApi;
import io.aether.utils.interfaces.AConsumer;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.*;

class ReliableTransportTest {

    static class End extends ReliableTransportApi<PeerRootApi> {
        final AConsumer<byte[]> wire;

        End(PeerRootApi localApi, AConsumer<byte[]> wire) {
            super(PeerRootApi.META, localApi);
            this.wire = wire;
        }

        @Override
        protected Position loadPosition() {
            return null;
        }

        @Override
        protected void savePosition(Position position) {
        }

        @Override
        protected void sendPacket(byte[] data) {
            wire.accept(data);
        }

        @Override
        protected void synchronizeState(boolean initiatedLocally, Runnable synchronizationComplete) {
            synchronizationComplete.run();
        }
    }

    static byte[] nonce(int n) {
        MetaContextBase ctx = new MetaContextBase();
        ctx.makeRemote(PeerRootApi.META).nonce(n);
        return ctx.remoteDataToArray();
    }

    /**
     * Three calls are sent; on the way the first datagram is lost and the other two arrive in
     * reverse order. The receiver asks for the gap, the sender resends it, and the calls reach the
     * local API once each and in order; the acknowledgements empty the sender's journal.
     */
    @Test
    void deliversInOrderAcrossLossAndReordering() {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        List<byte[]> toB = new ArrayList<>();
        End a = new End(MetaContextRpcTest.recorder(PeerRootApi.class, new LinkedBlockingQueue<>(), null), toB::add);
        End b = new End(MetaContextRpcTest.recorder(PeerRootApi.class, received, null), a::receive);
        a.start();
        b.start();
        for (int i = 0; i < 3; i++) a.send(nonce(i));
        assertEquals(3, toB.size());

        b.receive(toB.get(2));          // 0 lost, 1 late
        assertEquals(5, toB.size());    // the NACK made a resend 0 and 1
        b.receive(toB.get(1));
        b.receive(toB.get(3));
        b.receive(toB.get(4));

        assertEquals(List.of("nonce[0]", "nonce[1]", "nonce[2]"), List.copyOf(received));
        assertEquals(0, a.getJournalSize());
        assertEquals(0, b.getReorderBufferSize());
    }

    /**
     * 0 and 1 are late, so the receiver asks for 0..1; 0 then arrives and its ACK overtakes that
     * NACK. The sender resends only 1, which is still in its journal, and keeps its generation.
     */
    @Test
    void nackOvertakenByAnAckResendsOnlyWhatIsUnacknowledged() {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        List<byte[]> toA = new ArrayList<>(), toB = new ArrayList<>();
        End a = new End(MetaContextRpcTest.recorder(PeerRootApi.class, new LinkedBlockingQueue<>(), null), toB::add);
        End b = new End(MetaContextRpcTest.recorder(PeerRootApi.class, received, null), toA::add);
        a.start();
        b.start();
        for (int i = 0; i < 3; i++) a.send(nonce(i));

        b.receive(toB.get(2));          // NACK 0..1
        b.receive(toB.get(0));          // ACK 0
        a.receive(toA.get(1));
        a.receive(toA.get(0));
        assertEquals(4, toB.size());    // 1 resent
        b.receive(toB.get(3));
        a.receive(toA.get(toA.size() - 1));

        assertEquals(List.of("nonce[0]", "nonce[1]", "nonce[2]"), List.copyOf(received));
        assertEquals(0, a.getJournalSize());
    }

    @Test
    void repeatedReadyAfterAFinishedRoundStartsNoNewRound() {
        End[] ends = new End[2];
        List<byte[]> fromA = new ArrayList<>();
        ends[0] = new End(MetaContextRpcTest.recorder(PeerRootApi.class, new LinkedBlockingQueue<>(), null), p -> {
            fromA.add(p);
            ends[1].receive(p);
        });
        ends[1] = new End(MetaContextRpcTest.recorder(PeerRootApi.class, new LinkedBlockingQueue<>(), null), p -> ends[0].receive(p));
        ends[0].start();
        ends[1].start();
        ends[0].forceSynchronization();
        assertEquals(1, ends[1].getPosition().generation());

        ends[1].receive(fromA.stream().filter(p -> p[0] == ReliableTransport.FLAG_SYNC_READY).findFirst().orElseThrow());
        assertFalse(ends[1].isSynchronizing());
        assertEquals(1, ends[1].getPosition().generation());
    }

    /** Queued calls fail to go out when the round ends; all stay journaled and arrive later. */
    @Test
    void failedSendOfAQueuedPayloadKeepsTheOthers() {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        boolean[] down = {false};
        End[] ends = new End[2];
        List<byte[]> toB = new ArrayList<>();
        ends[0] = new End(MetaContextRpcTest.recorder(PeerRootApi.class, new LinkedBlockingQueue<>(), null), p -> {
            if (down[0] && p[0] == ReliableTransport.FLAG_DATA) throw new IllegalStateException("link down");
            toB.add(p);
        });
        ends[1] = new End(MetaContextRpcTest.recorder(PeerRootApi.class, received, null), p -> ends[0].receive(p));
        ends[0].start();
        ends[1].start();
        ends[0].forceSynchronization();
        for (int i = 0; i < 3; i++) ends[0].send(nonce(i));
        down[0] = true;
        while (!toB.isEmpty()) ends[1].receive(toB.remove(0));   // the round ends, the queued calls go out
        down[0] = false;
        assertEquals(3, ends[0].getJournalSize());
        ends[0].retransmitExpired();
        while (!toB.isEmpty()) ends[1].receive(toB.remove(0));
        assertEquals(List.of("nonce[0]", "nonce[1]", "nonce[2]"), List.copyOf(received));
    }
}
