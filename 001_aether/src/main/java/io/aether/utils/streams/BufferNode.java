/*
 * Buffers values in both directions between an up gate and a down gate. Each gate's acceptor is a
 * BGate that queues what arrives and flushes it through the opposite gate's inside, so BGateUp
 * carries values downward and BGateDown carries them upward. Flushing stops while a direction is
 * paused or blocked. A rejected value goes back into the queue and blocks that BGate's BlockMgr
 * with the reject id. A request-data value coming the other way with a larger id unblocks it and
 * restarts the flush.
 */
package io.aether.utils.streams;

import io.aether.logger.Log;
import io.aether.utils.AString;
import io.aether.utils.CTypeI;
import io.aether.utils.ConcurrentPriorityQueue;
import io.aether.utils.RU;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.ObjectFind;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class BufferNode<TRead, TWrite> implements Node<TWrite, TRead, TRead, TWrite>, ObjectFind {
    private final FGate<TWrite, TRead> up = new FGate<>(initUp());
    private final FGate<TRead, TWrite> down = new FGate<>(initDown());

    public boolean isEmpty() {
        return isEmptyToUp() && isEmptyToDown();
    }

    /**
     * The down gate's BGate holds values on their way up.
     */
    public boolean isEmptyToUp() {
        return ((BGate) down.acceptor).getQueue().isEmpty();
    }

    public boolean isEmptyToDown() {
        return ((BGate) up.acceptor).getQueue().isEmpty();
    }

    @Override
    public void toString(AString sb) {
        // Either size stays -1 if reading the queue throws.
        int upSize = -1;
        int downSize = -1;
        try {
            upSize = ((BGate) up.acceptor).getQueue().size();
        } catch (Exception e) {
        }
        try {
            downSize = ((BGate) down.acceptor).getQueue().size();
        } catch (Exception e) {
        }
        sb.add("buffer(").add(upSize).add(":").add(downSize).add(")");
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public FGate<TWrite, TRead> gUp() {
        return up;
    }

    @Override
    public FGate<TRead, TWrite> gDown() {
        return down;
    }

    public void resumeUp() {
        ((BGate) up.acceptor).resume();
    }

    public void resumeDown() {
        ((BGate) down.acceptor).resume();
    }

    public void resume() {
        resumeUp();
        resumeDown();
    }

    public void pauseUp() {
        ((BGate) up.acceptor).pause();
    }

    public void pauseDown() {
        ((BGate) down.acceptor).pause();
    }

    public void pause() {
        pauseUp();
        pauseDown();
    }

    /**
     * These are overridable factories for the two acceptors. They run during BufferNode's field
     * initialization, before any subclass field initializer or constructor body.
     */
    protected BufferNode<TRead, TWrite>.BGateUp initUp() {
        return new BGateUp();
    }

    protected BufferNode<TRead, TWrite>.BGateDown initDown() {
        return new BGateDown();
    }


    public static <TUp, TDown> BufferNode<TUp, TDown> of() {
        return new BufferNode<>();
    }

    public static <TUp, TDown> BufferNode<TUp, TDown> of(Gate<TDown, TUp> g) {
        var res = new BufferNode<TUp, TDown>();
        res.down().link(g);
        return res;
    }

    /**
     * Queues values by priority and forwards them to the paired gate while not paused or blocked.
     */
    public abstract class BGate<TIn, TOut> extends FGate.Pair<TIn, TOut, TIn> {

        public int countDataValues() {
            return Flow.flow(queue).filter(Value::isData).count();
        }

        /**
         * Orders values by ascending priority(); equal priorities fall back to the hashCode
         * difference, so distinct values seldom compare as equal.
         */
        protected final Queue<Value<TIn>> queue = new ConcurrentPriorityQueue<>((v1, v2) -> {
            var diff = v1.priority() - v2.priority();
            if (diff == 0) diff = v1.hashCode() - v2.hashCode();
            return diff;
        });
        /**
         * Set by pause and cleared by resume; checked before each poll in flushTasks0.
         */
        volatile boolean pauseWrite;
        /**
         * The gate whose acceptor this is, set from FGate's constructor.
         */
        FGate<TIn, TOut> fGate;

        public boolean isProcessing() {
            return !isPause() && !getQueue().isEmpty();
        }

        public BGate(Object owner) {
            super(owner);
        }

        @Override
        public <T1> T1 find(CTypeI<T1> type) {
            if (type.isInstance(owner)) return RU.cast(owner);
            return super.find(type);
        }

        @Override
        public <T1> T1 find(Class<T1> type) {
            if (type.isInstance(owner)) return RU.cast(owner);
            return super.find(type);
        }

        @Override
        public void setFGate(FGate<TIn, TOut> g) {
            fGate = g;
        }

        /**
         * Holds a negative id after a forwarded value is rejected; while blocked, flushTasks0
         * sends nothing.
         */
        final BlockMgr blockMgr = new BlockMgr();

        BufferNode<TRead, TWrite>.BGate<TOut, TIn> pairAcceptor() {
            return RU.cast(pair().fGate.acceptor);
        }

        void flushTasks() {
            try {
                flushTasks0();
            } catch (Exception e) {
                Log.error(e);
            }
        }

        private void flushTasks0() {
            var g = pair();
            // With no neighbour on the pair gate, nothing is sent and the queue keeps its values.
            if (g.fGate.link == null) return;
            AtomicBoolean stopFlag = new AtomicBoolean();
            // Runs until the gate is paused, blocked or empty, or until a reject in this pass sets
            // stopFlag.
            while (!isPause() && !stopFlag.get() && !blockMgr.isBlocked()) {
                Value<TIn> v = queue.poll();
                if (v == null) return;
                if (v.isRequestData()) {
                    assert !v.isData();
                    var pairBGate = pairAcceptor();
                    // send already asked the pair for this id, so a stale id does not stop the value.
                    pairBGate.blockMgr.unblock(v.getRequestDataId());
                }
                // On reject, the value is requeued and this BGate is blocked by the reject id. If
                // block fails because a larger id is already stored, flushing is retried at once.
                g.send(v.linkOnRejectExclusive((o, id) -> {
                    Log.trace("buffer: value is aborted $value (bid: $bid, owner: $owner)", "owner", o, "bid", id,
                            "value", v);
                    v.enter(BufferNode.this);
                    stopFlag.set(true);
                    queue.add(v);
                    if (!blockMgr.block(id)) flushTasks();
                }));
            }
        }

        public void pause() {
            pauseWrite = true;
        }

        public final boolean isPause() {
            return pauseWrite;
        }


        @Override
        public void send(FGate<TIn, TOut> fGate, Value<TIn> value) {
            // Pure requests are never queued and go straight to the opposite direction. A data
            // value that carries a request forwards the request first, then waits in the queue.
            if (value.isOnlyRequestData()) {
                requestDataPair(value);
            } else {
                if (value.isRequestData())
                    requestDataPair(value.getRequestDataId());
                queue.add(value);
                flushTasks();
            }
        }

        /**
         * Forwards the request out through the pair's gate, then lifts the pair BGate's block if
         * the id is large enough and flushes what it held. For BGateUp, the request goes below and
         * releases values waiting to go up.
         */
        public void requestDataPair(Value<TIn> r) {
            var pairBGate = pairAcceptor();
            pairBGate.fGate.inSide.send(r);
            if (pairBGate.blockMgr.unblock(r.getRequestDataId())) {
                pairBGate.flushTasks();
            }
        }

        public void requestDataPair(long id) {
            requestDataPair(Value.ofRequest(id));
        }

        public abstract void resume();

        /**
         * Only a paused BGate flushes here, but a fresh request is sent out through g in every
         * case.
         */
        public void resume(FGate<TIn, TOut> g) {
            if (pauseWrite) {
                pauseWrite = false;
                flushTasks();
            }
            g.inSide.send(Value.ofRequest());
        }

        public Queue<Value<TIn>> getQueue() {
            return queue;
        }
    }

    public class BGateDown extends BGate<TRead, TWrite> {


        public BGateDown() {
            super(BufferNode.this);
        }

        @Override
        public void resume() {
            resume(down);
        }

        @Override
        public FGate<?, TRead>.@NotNull InsideGate pair() {
            return gUp().inSide;
        }
    }

    public class BGateUp extends BGate<TWrite, TRead> {
        public BGateUp() {
            super(BufferNode.this);
        }

        @Override
        public void resume() {
            resume(up);
        }

        @Override
        public FGate<?, TWrite>.@NotNull InsideGate pair() {
            return gDown().inSide;
        }
    }
}
