/*
 * Fans each value arriving on the down gate out to every registered upstream gate, and routes
 * values coming back from those gates to the down side. Upstream gates come from linkUp (soft,
 * held in a WeakCollection) or linkUpHard (hard, held in a ConcurrentLinkedQueue). A gate joins
 * the fan-out only when sendToDown accepts its first request-data value. All per-gate sends of one
 * value share a finalFlag and an abortCounter: the first success completes the original value, and
 * once every gate has rejected, the global BlockMgr decides between rejecting and resending.
 */
package io.aether.utils.streams;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.WeakCollection;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.slots.EventConsumer;

import java.lang.invoke.VarHandle;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Switcher<TUp, TDown> implements NodeUp<TUp, TDown> {


    /**
     * Soft gates that have been registered. A gate is added only by SplitterUpGateSoft.onLink and
     * removed when it sends a close value.
     */
    private final WeakCollection<FGate<TDown, TUp>> ups = new WeakCollection<>();
    private final ConcurrentLinkedQueue<FGate<TDown, TUp>> upsHard = new ConcurrentLinkedQueue<>();
    /**
     * Fired with each gate at the moment it is registered, which happens after its first accepted
     * request.
     */
    private final EventConsumer<FGate<TDown, TUp>> onLink = new EventConsumer<>();
    private final EventConsumer<GateI<TUp>> onFirstSoftWritable = new EventConsumer<>();


    public void onLink(AConsumer<FGate<TDown, TUp>> c) {
        onLink.add(c);
    }

    @Override
    public void toString(AString sb) {
        sb.add("switcher(").add(ups.size()).add(":").add(upsHard.size()).add(")");
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Entry point for upward traffic: anything sent into this gate's acceptor is fanned out by
     * sendUp(Value).
     */
    private final FGate<TUp, TDown> down = FGate.of(new AcceptorI<TDown, TUp>() {
        @Override
        public void toString(AString sb) {
            sb.add(Switcher.this).add("(down)");
        }

        @Override
        public void send(FGate<TUp, TDown> fGate, Value<TUp> value) {
            sendUp(value);
        }
    });

    @Override
    public FGate<TUp, TDown> gDown() {
        return down;
    }

    /**
     * Creates a soft gate and links it to up. The gate is not a fan-out target until up answers
     * with a request-data value.
     */
    public Gate<TDown, TUp> linkUp(Gate<TUp, TDown> up) {
        Gate<TDown, TUp> gInner = linkUp();
        gInner.link(up);
        return gInner;
    }

    public Gate<TDown, TUp> linkUp() {
        FGate<TDown, TUp> gInner = FGate.of(new SplitterUpGateSoft());
        return gInner.outSide();
    }

    public Gate<TDown, TUp> linkUpHard(Gate<TUp, TDown> up) {
        Gate<TDown, TUp> gInner = linkUpHard();
        gInner.link(up);
        return gInner;
    }

    public Gate<TDown, TUp> linkUpHard() {
        FGate<TDown, TUp> gInner = FGate.of(new SplitterUpGateHard());
        return gInner.outSide();
    }

    /**
     * Switcher-wide block state. It is checked before each fan-out and is set only after every
     * dispatched gate has rejected a value.
     */
    public final BlockMgr       blockMgrGlobal = new BlockMgr();

    /**
     * Pushes the shared force marker into every registered gate, soft gates first and then hard
     * ones.
     */
    public void flushUp() {
        for (FGate<TDown, TUp> g : ups) {
            g.inSide.send(Value.ofForce());
        }
        for (FGate<TDown, TUp> g : upsHard) {
            g.inSide.send(Value.ofForce());
        }
    }

    /**
     * Sends one proxy of value to gate g. The counter is raised before the send, so a rejection
     * delivered synchronously inside send cannot drive it to zero early.
     */
    protected void sendUp(Value<TUp> value, FGate<TDown, TUp> g, AtomicInteger abortCounter, AtomicBoolean finalFlag) {
        var sup = (SplitterUpGate) RU.cast(g.acceptor);
        abortCounter.incrementAndGet();


        g.inSide.send(new ValueProxy<TUp>(value) {

            // Only the first success across all gates reaches the original value; once the flag is
            // set, later rejections can no longer finish it.
            @Override
            public void success(Object owner) {
                if (finalFlag.compareAndSet(false, true)) {
                    value.success(owner);
                }
            }

            @Override
            public void reject(Object owner, long blockId) {
                if (sup.blockMgr.block(blockId)) {
                    if (abortCounter.decrementAndGet() == 0) {
                        if (finalFlag.compareAndSet(false, true)) {
                            // This is the last rejection. If the global BlockMgr takes the block,
                            // the original value is rejected; otherwise it is fanned out again
                            // from the start.
                            if (blockMgrGlobal.block(blockId)) {
                                value.reject(Switcher.this, blockId);
                            } else {
                                sendUp(value);//retry send
                            }
                        }
                    }
                } else {
                    abortCounter.decrementAndGet();
                    sendUp(value, g, abortCounter, finalFlag);
                }
            }
        });

    }


    public void sendUp(Value<TUp> value) {
        value.enter(this);
        if (blockMgrGlobal.isBlocked()) {
            value.reject(this);
            return;
        }

        AtomicBoolean finalFlag    = new AtomicBoolean();
        // Starts at 1 as a guard held by the loop, so the count cannot reach zero while gates are
        // still being dispatched. Example: two open gates raise it to 3, two rejections bring it
        // to 1, and the decrement after the loop makes it 0, whatever order these run in.
        AtomicInteger abortCounter = new AtomicInteger(1);

        // Fresh id used to block globally if no gate takes the value.
        long bid = Value.BLOCK_COUNTER.incrementAndGet();
        VarHandle.fullFence();
        // Soft gates are tried before hard ones. A gate whose own BlockMgr is blocked is skipped
        // and never counted.
        for (FGate<TDown, TUp> g : Flow.flow(ups).addAll(upsHard)) {

            var sup = (SplitterUpGate) RU.cast(g.acceptor);

            if (sup.blockMgr.isBlocked()) {//skip blocked sources
                continue;
            }
            sendUp(value, g, abortCounter, finalFlag);
        }
        // Reaching zero here means every dispatched gate has already rejected, or none was
        // dispatched because there are no gates or all of them are blocked.
        if (abortCounter.decrementAndGet() == 0) {
            if (finalFlag.compareAndSet(false, true)) {
                if (blockMgrGlobal.block(bid)) {
                    value.reject(this, blockMgrGlobal.get());
                } else {
                    sendUp(value);//retry send
                }
            }
        }

    }


    /**
     * True while at least one gate is registered and has not been removed by a close.
     */
    public boolean existsLinks() {
        return !(ups.isEmpty() && upsHard.isEmpty());
    }

    public void onFirstSoftWritable(AConsumer<GateI<TUp>> consumer) {
        this.onFirstSoftWritable.add(consumer);
    }

    /**
     * Hard upstream gate: its first accepted request adds it to upsHard and announces it through
     * onLink.
     */
    public class SplitterUpGateHard extends SplitterUpGate {
        @Override
        protected void onLink(Gate<TUp, TDown> g) {
            upsHard.add(fGate);
            onLink.fire(fGate);
        }

        @Override
        public void toString(AString sb) {
            sb.add(Switcher.this).add("(hard)").add(" -> ").add(down.inSide);
        }
    }

    /**
     * Soft upstream gate: its first accepted request adds it to ups and announces it through
     * onLink.
     */
    public class SplitterUpGateSoft extends SplitterUpGate {

        @Override
        protected void onLink(Gate<TUp, TDown> g) {
            ups.add(fGate);
            onLink.fire(fGate);
        }

        @Override
        public void toString(AString sb) {
            sb.add(Switcher.this).add("(soft)").add(" -> ").add(down.inSide);
        }
    }


    //this is reverse sending
    protected void sendToDown(SplitterUpGate sup, FGate<TDown, TUp> fGate, Value<TDown> value) {
        value.enter(this);

        // A close removes the sending gate from both collections, and the value continues without
        // its close flag, so the down side never sees the close.
        if (value.isClose()) {//close upSide
            ups.remove(fGate);
            upsHard.remove(fGate);
            value = value.notClose();
        }

        // A bare request goes down only when the gate's BlockMgr reports its id unblocked. It then
        // also clears the global block, and the gate's first such request registers the gate.
        if (value.isOnlyRequestData()) {
            if (sup.blockMgr.unblock(value.getRequestDataId())) {
                blockMgrGlobal.unblock(value.getRequestDataId());
                down.inSide.send(value);
                if (sup.firstRequestData.compareAndSet(false, true)) {
                    sup.onLink(fGate.link);
                }
            }
        } else {
            down.inSide.send(value);
        }
    }


    /**
     * Acceptor for one upstream gate. It keeps that gate's block state and whether the gate has
     * already been registered.
     */
    public abstract class SplitterUpGate implements AcceptorI<TUp, TDown> {
        /**
         * Set by the first accepted request, so onLink runs at most once per gate.
         */
        private final AtomicBoolean firstRequestData = new AtomicBoolean();
        /**
         * Assigned through setFGate; onLink and toString read it.
         */
        volatile      FGate<TDown, TUp>  fGate;
        public final  BlockMgr           blockMgr        = new BlockMgr();

        @Override
        public String toString() {
            return toString2();
        }

        @Override
        public void setFGate(FGate<TDown, TUp> g) {
            fGate = g;
        }

        protected abstract void onLink(Gate<TUp, TDown> g);

        @Override
        public void send(FGate<TDown, TUp> fGate, Value<TDown> value) {
            sendToDown(this, fGate, value);
        }
    }


}
