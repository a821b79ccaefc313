/*
 * Connects one node-side acceptor to one neighbouring gate. A neighbour sends into outSide, which
 * hands the value to acceptor.send together with this FGate. The node sends through inSide, which
 * forwards to link, the neighbour's gate. Linking is symmetric: link sets both gates' link fields
 * and sends a request into each side, and unlink clears them with compare-and-set. inSide turns a
 * missing link or a failing send into a reject on the value.
 */
package io.aether.utils.streams;

import io.aether.logger.Log;
import io.aether.utils.AString;
import io.aether.utils.CTypeI;
import io.aether.utils.interfaces.ObjectFind;

import java.lang.invoke.VarHandle;

import org.jetbrains.annotations.NotNull;

public class FGate<ToNode, ToOut> {
    /**
     * Handle on the volatile link field, used by unlink for compare-and-set.
     */
    private static final VarHandle LINK_UPDATER = CTypeI.of(FGate.class).getFieldVarHandle("link");
    public final AcceptorI<ToOut, ToNode> acceptor;

    public final InsideGate inSide = new InsideGate();
    private final OutSideGate outSide = new OutSideGate();

    public volatile Gate<ToOut, ToNode> link;

    public FGate(AcceptorI<ToOut, ToNode> acceptor) {
        // The acceptor is handed this gate before the constructor returns; BufferNode's BGate
        // stores it.
        this.acceptor = acceptor;
        acceptor.setFGate(this);
    }

    @Override
    public String toString() {
        return inSide.toString();
    }

    public Gate<ToNode, ToOut> outSide() {
        return outSide;
    }

    public static <TIn, TOut> FGate<TIn, TOut> of(AcceptorI<TOut, TIn> acceptor) {
        return new FGate<>(acceptor);
    }


    public static <TIn, TOut> FGate<TIn, TOut> of(Gate<TOut, TIn> link, AcceptorI<TOut, TIn> acceptor) {
        FGate<TIn, TOut> res = new FGate<>(acceptor);
        res.outSide().link(link);
        return res;
    }

    /**
     * Acceptor that forwards to another gate's inside; owner names the node it belongs to, and
     * find lookups go through the paired gate.
     */
    public static abstract class Pair<TIn, TOut, PairOut> implements AcceptorI<TOut, TIn>, ObjectFind {
        final Object owner;

        public Pair(Object owner) {
            this.owner = owner;
        }

        @Override
        public String toString() {
            return owner + " -> " + pair();
        }

        @Override
        public void toString(AString sb) {
            sb.add(owner).add(" -> ").add(pair());
        }

        public abstract FGate<?, PairOut>.@NotNull InsideGate pair();

        @Override
        public <T> T find(Class<T> type) {
            return pair().find(type);
        }

        @Override
        public <T> T find(CTypeI<T> type) {
            return pair().find(type);
        }
    }


    public class OutSideGate implements Gate<ToNode, ToOut> {

        public FGate<ToNode, ToOut> getFGate() {
            return FGate.this;
        }

        @Override
        public void toString(AString sb) {
            acceptor.toString(sb);
        }

        @Override
        public String toString() {
            return toString2();
        }

        @Override
        public <T> T find(Class<T> type) {
            return acceptor.find(type);
        }

        @Override
        public <T> T find(CTypeI<T> type) {
            return acceptor.find(type);
        }

        @Override
        public void unlink() {
            // Assumes the neighbour is another FGate's OutSideGate. Each side is cleared only if
            // it still points at the other, so a gate relinked elsewhere in the meantime keeps its
            // new link.
            var l = (FGate<?, ?>.OutSideGate) link;
            if (l == null) return;
            LINK_UPDATER.compareAndSet(l.getFGate(), outSide, null);
            LINK_UPDATER.compareAndSet(getFGate(), l, null);

        }

        @Override
        public Gate<ToOut, ToNode> link() {
            return FGate.this.link;
        }

        @Override
        public void link0(Gate<ToOut, ToNode> g) {
            link = g;
        }

        @Override
        public void link(Gate<ToOut, ToNode> side) {
            var old1 = (FGate<ToOut, ToNode>.OutSideGate) link;
            // Relinking the same gate does nothing, so no extra requests are sent.
            if (old1 == side) return;
            link = side;
            // link0 only writes the neighbour's field and does not call back, so the two requests
            // below are sent once, from here only.
            side.link0(FGate.this.outSide);
            send(Value.ofRequest());
            side.send(Value.ofRequest());
        }

        @Override
        public void send(Value<ToNode> value) {
            value.enter(FGate.this.acceptor);
            FGate.this.acceptor.send(FGate.this, value);
        }
    }

    public class InsideGate implements GateI<ToOut> {

        public final FGate<ToNode, ToOut> fGate = FGate.this;

        @Override
        public String toString() {
            var l = link;
            if (l != null) {
                return l.toString();
            }
            return "[NO LINK]";
        }

        @Override
        public void toString(AString sb) {
            var l = link;
            if (l != null) sb.add(l);
            else sb.add("[NO LINK]");
        }

        @Override
        public <T> T find(Class<T> type) {
            var l = link;
            if (l != null) return l.find(type);
            return null;
        }

        @Override
        public <T> T find(CTypeI<T> type) {
            var l = link;
            if (l != null) return l.find(type);
            return null;
        }


        @Override
        public void send(Value<ToOut> value) {
            value.enter(this);
            var l = link;
            if (l != null) {
                // An exception from the neighbour is logged and turned into a reject on the value,
                // just as a missing link is.
                try {
                    l.send(value);
                } catch (Exception e) {
                    Log.error(e);
                    value.reject(this);
                }
            } else value.reject(this);
        }
    }
}
