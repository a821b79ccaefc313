/*
 * Buffers outgoing data and flushes it on a timer, and stops accepting data once the buffer
 * reaches maxSize. Adding data or becoming writable starts a one-shot task after minPeriodMs if
 * none is pending. The task flushes and, while data remains and the context is writable, schedules
 * the next one. A generation counter under flushTaskLock keeps a task that was stopped or replaced
 * from clearing or rescheduling the timer.
 */
package io.aether.net.fastMeta;

import io.aether.utils.RU;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MetaContext with automatic flushing capabilities.
 */
public class AutoFlushContext extends MetaContextBase {
  protected final long minPeriodMs;
  protected final long maxPeriodMs;
  protected final int maxSize;
  private final AtomicLong lastDataTime = new AtomicLong(System.currentTimeMillis());
  private final Object flushTaskLock = new Object();
  private long flushTaskGeneration;
  private volatile ScheduledFuture<?> flushTask;
  private volatile boolean writable = true;

  public AutoFlushContext() {
    // Defaults: a 1 ms flush delay, 100 ms, and a 64 KiB buffer limit.
    this(1, 100, 64 * 1024);
  }

  public AutoFlushContext(long minPeriodMs, long maxPeriodMs, int maxSize) {
    this.minPeriodMs = minPeriodMs;
    this.maxPeriodMs = maxPeriodMs;
    this.maxSize = maxSize;
    startFlushTimer();
  }

  @Override
  protected void notifyDataAdded() {
    lastDataTime.set(System.currentTimeMillis());
    startFlushTimer();
    super.notifyDataAdded();
  }

  @Override
  public boolean isActive() {
    // Limit size
    return super.isActive() && this.size() < maxSize;
  }

  private void startFlushTimer() {
    synchronized (flushTaskLock) {
      if (!writable) return;
      if (flushTask != null) return;
      scheduleFlushTimerLocked();
    }
  }

  @Override
  public void fireWritable(boolean w) {
    // Set before startFlushTimer, which returns early unless writable is true.
    this.writable = w;
    if (w) {
      startFlushTimer();
      if (!this.isEmpty()) this.flush();
    } else {
      stopFlushTimer();
    }
    super.fireWritable(w);
  }

  private void stopFlushTimer() {
    ScheduledFuture<?> old;
    synchronized (flushTaskLock) {
      // Bumping the generation lets a task that is already running see that it was cancelled.
      // Example: task 3 runs while this raises the generation to 4, so the task finds 3 != 4 and
      // neither clears nor reschedules.
      flushTaskGeneration++;
      old = flushTask;
      flushTask = null;
    }
    if (old != null) old.cancel(false);
  }

  /**
   * Caller must hold flushTaskLock; each task captures its own generation number.
   */
  private void scheduleFlushTimerLocked() {
    long generation = ++flushTaskGeneration;
    flushTask = RU.schedule(minPeriodMs, () -> this.runFlushTask(generation));
  }

  private void runFlushTask(long generation) {
    try {
      if (!this.isEmpty()) this.flush();
    } finally {
      synchronized (flushTaskLock) {
        if (generation != flushTaskGeneration) return;
        flushTask = null;
        if (writable && !this.isEmpty()) scheduleFlushTimerLocked();
      }
    }
  }
}
