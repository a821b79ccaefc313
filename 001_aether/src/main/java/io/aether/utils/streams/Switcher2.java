/*
 * Fans a value out through sendUp to every registered upstream gate and handles values coming back
 * from those gates in sendToDown; it has no down gate of its own. Gates made by linkUp or
 * linkUpHard are registered only when their first request-data value is accepted. All per-gate
 * sends of one value share a finalFlag and an abortCounter: the first success completes the value,
 * and when every gate has rejected, the global BlockMgr chooses between rejecting and resending.
 * What becomes of returning values is left to the hooks sendToDown2 and onFirstRequest, which do
 * nothing here.
 */
package io.aether.utils.streams;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.ToString;
import io.aether.utils.WeakCollection;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.slots.EventConsumer;

import java.lang.invoke.VarHandle;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Switcher2<TUp, TDown> implements ToString {


    /**
     * Registered soft gates; a close value from a gate removes it.
     */
    private final WeakCollection<FGate<TDown, TUp>> ups = new WeakCollection<>();
    private final ConcurrentLinkedQueue<FGate<TDown, TUp>> upsHard = new ConcurrentLinkedQueue<>();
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
     * Creates a soft gate linked to up; it joins the fan-out only after up sends an accepted
     * request.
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
     * Shared block state, checked before each fan-out and set only when every dispatched gate has
     * rejected.
     */
    public final BlockMgr blockMgrGlobal = new BlockMgr();

    /**
     * Sends the shared force marker to every registered gate.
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
     * Increments the counter before sending, so a synchronous rejection cannot reach zero while
     * other gates remain outstanding.
     */
    protected void sendUp(Value<TUp> value, FGate<TDown, TUp> g, AtomicInteger abortCounter, AtomicBoolean finalFlag) {
        var sup = (SplitterUpGate) RU.cast(g.acceptor);
        abortCounter.incrementAndGet();


        g.inSide.send(new ValueProxy<TUp>(value) {

            // The first success among the gates wins the flag and completes the original value.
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
                            // The final rejection reaches the original value only if the global
                            // block succeeds; otherwise the whole fan-out is retried.
                            if (blockMgrGlobal.block(blockId)) {
                                value.reject(Switcher2.this, blockId);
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
        // The initial 1 belongs to the loop. Example: with one open gate the count is 2; if that
        // gate rejects during the loop it drops to 1, and the decrement after the loop brings it
        // to 0.
        AtomicInteger abortCounter = new AtomicInteger(1);

        long bid = Value.BLOCK_COUNTER.incrementAndGet();
        VarHandle.fullFence();
        // Soft gates first, then hard ones; a gate with an active block is skipped without
        // touching the counter.
        for (FGate<TDown, TUp> g : Flow.flow(ups).addAll(upsHard)) {

            var sup = (SplitterUpGate) RU.cast(g.acceptor);

            if (sup.blockMgr.isBlocked()) {//skip blocked sources
                continue;
            }
            sendUp(value, g, abortCounter, finalFlag);
        }
        // Zero means every dispatched gate has already rejected, or nothing was dispatched at all.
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
     * True while any gate is registered.
     */
    public boolean existsLinks() {
        return !(ups.isEmpty() && upsHard.isEmpty());
    }

    public void onFirstSoftWritable(AConsumer<GateI<TUp>> consumer) {
        this.onFirstSoftWritable.add(consumer);
    }

    /**
     * Hard gate, recorded in upsHard on its first accepted request.
     */
    public class SplitterUpGateHard extends SplitterUpGate {
        @Override
        protected void onLink(Gate<TUp, TDown> g) {
            upsHard.add(fGate);
            onLink.fire(fGate);
        }

        @Override
        public void toString(AString sb) {
            sb.add(Switcher2.this).add("(hard)").add(" -> ").add(fGate.inSide);
        }
    }

    /**
     * Soft gate, recorded in ups on its first accepted request.
     */
    public class SplitterUpGateSoft extends SplitterUpGate {

        @Override
        protected void onLink(Gate<TUp, TDown> g) {
            ups.add(fGate);
            onLink.fire(fGate);
        }

        @Override
        public void toString(AString sb) {
            sb.add(Switcher2.this).add("(soft)").add(" -> ").add(fGate.inSide);
        }
    }

    /**
     * Receives every returning value after close and request handling; its body is empty here.
     */
    protected void sendToDown2(SplitterUpGate sup, FGate<TDown, TUp> fGate, Value<TDown> value){

    }

    /**
     * Called once per gate, right after the gate registers on its first accepted request.
     */
    protected void onFirstRequest(SplitterUpGate sup, FGate<TDown, TUp> fGate, Value<TDown> value) {

    }

    //this is reverse sending
    protected void sendToDown(SplitterUpGate sup, FGate<TDown, TUp> fGate, Value<TDown> value) {
        value.enter(this);

        // A close removes the gate from both collections and is passed on without its close flag.
        if (value.isClose()) {//close upSide
            ups.remove(fGate);
            upsHard.remove(fGate);
            value = value.notClose();
        }

        // A bare request whose id the gate's BlockMgr unblocks also clears the global block.
        if (value.isOnlyRequestData()) {
            if (sup.blockMgr.unblock(value.getRequestDataId())) {
                blockMgrGlobal.unblock(value.getRequestDataId());
                if (sup.firstRequestData.compareAndSet(false, true)) {
                    sup.onLink(fGate.link);
                    onFirstRequest(sup,fGate,value);
                }
            }
        }
        // Reached by every value, including bare requests whose id was not unblocked.
        sendToDown2(sup,fGate,value);
    }


    /**
     * Acceptor for one upstream gate; it holds that gate's block state and its registration flag.
     */
    public abstract class SplitterUpGate implements AcceptorI<TUp, TDown> {
        /**
         * Flipped by the first accepted request, so onLink and onFirstRequest run at most once per
         * gate.
         */
        public final AtomicBoolean firstRequestData = new AtomicBoolean();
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
