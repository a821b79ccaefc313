/*
 * Both block and unblock retry compare-and-set on one AtomicLong until their write lands or the
 * current value rules it out.
 */
package io.aether.utils.streams;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the current block id; a negative value means the gate is blocked by that id.
 */
public class BlockMgr {
    private final AtomicLong currentBlock = new AtomicLong();

    /**
     * Succeeds whenever the gate is not blocked, replacing the stored id. While blocked, only an
     * id larger than the block's lifts it. Example: when blocked by 5 (stored -5), unblock(3)
     * returns false and unblock(7) stores 7.
     */
    public boolean unblock(long id) {
        while (true) {
            long current = currentBlock.get();
            if (current == id) return true;
            if (current < 0) {
                long absCurrent = -current;
                if (absCurrent < id) {
                    if (currentBlock.compareAndSet(current, id)) {
                        return true;
                    }
                } else return false;
            } else {
                if (currentBlock.compareAndSet(current, id)) {
                    return true;
                }
            }
        }
    }

    public boolean isBlocked() {
        return currentBlock.get() < 0;
    }

    /**
     * Fails only when the stored id has a larger magnitude, and then reports whether the gate is
     * already blocked. Example: with 7 stored, block(5) returns false and block(9) stores -9.
     */
    public boolean block(long id) {
        long absId = Math.abs(id);
        long negId = -absId;
        while (true) {
            long current = currentBlock.get();
            long absCurrent = Math.abs(current);
            if (current == negId) return true;
            if (absCurrent > absId) {
                return current < 0;
            }
            if (currentBlock.compareAndSet(current, negId)) return true;
        }
    }

    public boolean block() {
        return block(Value.BLOCK_COUNTER.incrementAndGet());
    }

    public long get() {
        return currentBlock.get();
    }
}
