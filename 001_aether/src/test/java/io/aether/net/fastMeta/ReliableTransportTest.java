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
}
