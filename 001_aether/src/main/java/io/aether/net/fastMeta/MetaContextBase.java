/*
 * Keeps the outgoing packets of one connection context and a tree of child contexts found by key
 * arrays. sendToRemote queues packets and passes a notice up the parent chain, flush climbs to the
 * root, and the root's flush lifecycle visits every non-empty child before running its own flush
 * action. remoteDataToArray drains the queue into bytes. A lock pauses flushing and makes the
 * context report empty until the lock is closed. Retiring drops queued packets, refuses new ones
 * and reports not writable down the tree, while request records by id and one pending local-API
 * swap are kept alongside.
 */
package io.aether.net.fastMeta;

import io.aether.logger.Log;
import io.aether.utils.AString;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.AFutureBase;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplierBoolean;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MetaContextBase implements FastFutureContext {
  /**
   * Packets wait here in arrival order until remoteDataToArray drains them or retire discards
   * them.
   */
  protected final Queue<LazyPacket> toRemote = new ConcurrentLinkedQueue<>();
  /**
   * Shared by every onFirstWritable registration on this context, so at most one such listener
   * ever runs.
   */
  protected final AtomicBoolean firstWritableFlag = new AtomicBoolean();
  /**
   * Written here only by retire, which subtracts the bytes it discards; size() sums the queues
   * instead of reading this.
   */
  final AtomicInteger size = new AtomicInteger();
  /**
   * Holds the closer returned by lock(); a non-null value means the context is locked.
   */
  final AtomicReference<AutoCloseable> lock = new AtomicReference<>();

  /**
   * Set once by retire and never cleared here.
   */
  private final AtomicBoolean retired = new AtomicBoolean();
  /**
   * Keys whose child is being built on the current thread, so a factory asking for its own key
   * fails instead of waiting on itself.
   */
  private final ThreadLocal<Set<KeyWrapper>> childContextCreations = ThreadLocal.withInitial(HashSet::new);
  /**
   * The future is published before the factory runs, so other threads wait on it; the soft
   * reference lets an unused child be collected, after which the key is rebuilt.
   */
  private final Map<KeyWrapper, CompletableFuture<SoftReference<MetaContextBase>>> childContexts = new ConcurrentHashMap<>();
  public Object localApi;
  private final AtomicReference<LocalApiSwitch> pendingLocalApiSwitch = new AtomicReference<>();
  protected MetaContext parent;
  protected volatile BooleanConsumer writableListener;
  protected ARunnable flushAction;
  private volatile ASupplierBoolean activePredicate;
  private volatile AConsumer<String> localMethodBeforeListener;
  /** Request records of the old generation, by request id, until their reply takes them. */
  private final Map<Integer, FutureRec> futures = new ConcurrentHashMap<>();
  private final AtomicInteger futureIds = new AtomicInteger();

  /** A requested replacement of the local API, applied later by {@link #applyLocalApiSwitch()}. */
  private static final class LocalApiSwitch {
    private final Object localApi;
    private final FastMetaApi<?, ?> meta;

    private LocalApiSwitch(Object localApi, FastMetaApi<?, ?> meta) {
      this.localApi = localApi;
      this.meta = meta;
    }
  }

  /**
   * Retirement always wins; with no predicate set, a live context counts as active.
   */
  protected boolean isLocallyActive() {
    return !retired.get() && (activePredicate == null || activePredicate.get2());
  }

  @Override
  public void setLocalMethodBeforeListener(AConsumer<String> listener) {
    localMethodBeforeListener = listener;
  }

  /**
   * As MetaContext says: only the method name and argument count are logged, never argument values
   * (FastFutureContext's defaults would log the values).
   */
  private static void traceCall(String message, String methodName, String[] argsNames) {
    Log.trace(message, "methodName", methodName, "argumentCount",
            Integer.valueOf(argsNames == null ? 0 : argsNames.length));
  }

  @Override
  public void invokeLocalMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
    traceCall("cmd local after : $methodName", methodName, argsNames);
  }

  @Override
  public void invokeRemoteMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
    traceCall("cmd remote      : $methodName", methodName, argsNames);
  }

  @Override
  public void invokeLocalMethodBefore(String methodName, String[] argsNames, Object[] argsValues) {
    // A listener takes precedence over the parent, and the parent over local tracing, so only one
    // of the three branches runs.
    AConsumer<String> listener = localMethodBeforeListener;
    if (listener != null) {
      traceCall("cmd local before: $methodName", methodName, argsNames);
      listener.accept(methodName);
      return;
    }
    MetaContext currentParent = parent;
    if (currentParent != null) {
      currentParent.invokeLocalMethodBefore(methodName, argsNames, argsValues);
      return;
    }
    traceCall("cmd local before: $methodName", methodName, argsNames);
  }

  @Override
  public void setActivePredicate(ASupplierBoolean predicate) {
    activePredicate = predicate;
  }

  @Override
  public MetaContext findContext(AFunction<MetaContext, ?> factory, Object... keys) {
    Objects.requireNonNull(factory, "Context factory must not be null");
    KeyWrapper key = new KeyWrapper(keys);
    CompletableFuture<SoftReference<MetaContextBase>> candidate;
    CompletableFuture<SoftReference<MetaContextBase>> published;
    do {
      candidate = new CompletableFuture<>();
      published = childContexts.putIfAbsent(key, candidate);
      if (published == null) return initializeChildContext(key, candidate, factory);
      // Checked before joining, since joining a future this same thread has yet to complete would
      // block for good.
      if (isRecursiveChildContextCreation(key))
        throw new IllegalStateException("Recursive context initialization for the same key");
      MetaContextBase existing = awaitChildContext(key, published);
      if (existing != null && !existing.retired.get()) {
        return existing;
      }
    } while (!childContexts.replace(key, published, candidate));
    return initializeChildContext(key, candidate, factory);
  }

  @Override public void flush() {
    // While locked, nothing is flushed; otherwise only the root runs the lifecycle.
    if (isLocked()) return;
    if (parent != null) {
      parent.flush();
      return;
    }
    runFlushLifecycle();
  }

  protected void runFlushLifecycle() {
    // Children flush before this context's own action; in-progress, failed or collected children
    // are skipped.
    if (isLocked()) return;
    for (CompletableFuture<SoftReference<MetaContextBase>> publication : childContexts.values()) {
      MetaContextBase child = resolvedChild(publication);
      if (child != null && !child.isEmpty()) {
        child.runFlushLifecycle();
      }
    }
    ARunnable action = flushAction;
    if (action != null) {
      action.run();
    }
  }

  @Override
  public Object getLocalApi() {
    return localApi;
  }

  public void setLocalApi(Object localApi) {
    this.localApi = Objects.requireNonNull(localApi, "Local API must not be null");
  }

  @Override
  public <T, R extends RemoteApi> void switchLocalApi(T localApi, FastMetaApi<T, R> meta) {
    LocalApiSwitch next = new LocalApiSwitch(Objects.requireNonNull(localApi, "Local API must not be null"),
        Objects.requireNonNull(meta, "Local API META must not be null"));
    // Only one switch may wait; a second call throws until applyLocalApiSwitch clears the slot.
    if (!pendingLocalApiSwitch.compareAndSet(null, next)) {
      throw new IllegalStateException("Local API switch is already pending");
    }
  }

  @Override
  public FastMetaApi<?, ?> applyLocalApiSwitch() {
    LocalApiSwitch next = pendingLocalApiSwitch.getAndSet(null);
    if (next == null) {
      return null;
    }
    // Pending work is flushed before localApi changes; a null return means no switch was pending.
    flush();
    localApi = next.localApi;
    return next.meta;
  }

  @Override
  public void onFlush(ARunnable flushAction) {
    this.flushAction = flushAction;
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("FastApiCtx(qs:").add(toRemote.size()).add(")");
    return sb;
  }

  @Override
  public boolean isLocked() {
    return lock.get() != null;
  }

  @Override
  public AutoCloseable lock() {
    if (isLocked()) {
      throw new IllegalStateException();
    }
    var oLock = (AutoCloseable) () -> {
      lock.set(null);
      if (!isEmpty())
        notifyDataAdded();
    };
    if (lock.compareAndSet(null, oLock))
      return oLock;
    throw new IllegalStateException();
  }

  @Override
  public int regFuture(FutureRec worker) {
    // Ids start at 1; after Integer.MAX_VALUE registrations the counter wraps to negative ids.
    int id = futureIds.incrementAndGet();
    futures.put(id, worker);
    return id;
  }

  /**
   * Takes the record: a second reply with the same id, or one for an unknown id, gets null.
   */
  @Override
  public FutureRec getFuture(int requestId) {
    return futures.remove(requestId);
  }

  @Override
  public void flush(AFuture sendFuture) {
    flush();
    sendFuture.tryDone();
  }

  @Override
  public void sendToRemote(byte[] data) {
    // The copy keeps later changes to the caller's array out of the queued bytes.
    final byte[] packetData = Arrays.copyOf(data, data.length);
    sendToRemote(new LazyPacket() {
      @Override
      public int size() {return packetData.length;}

      @Override
      public void serialize(DataOut out) {out.write(packetData);}
    });
  }

  @Override
  public void sendToRemote(LazyPacket packet) {
    Objects.requireNonNull(packet, "Packet must not be null");
    if (retired.get()) {
      return;
    }
    // The wrapper writes nothing if the context retires between queuing and draining, though it
    // still reports the packet's size.
    LazyPacket guardedPacket = new LazyPacket() {
      @Override
      public int size() {return packet.size();}

      @Override
      public void serialize(DataOut out) {
        if (!retired.get()) packet.serialize(out);
      }
    };
    toRemote.add(guardedPacket);
    // If retire ran between the first check and the add, its drain may have missed this packet, so
    // it is taken back here; a failed remove means something has already polled it.
    if (retired.get()) {
      if (toRemote.remove(guardedPacket)) {
        return;
      }
    }
    notifyDataAdded();
  }

  /**
   * The notice only travels through MetaContextBase parents; at a base root it stops here.
   */
  protected void notifyDataAdded() {
    if (parent instanceof MetaContextBase)
      ((MetaContextBase) parent).notifyDataAdded();
  }

  @Override public boolean isEmpty() {
    // A retired or locked context reports empty, so flushes and parents skip it even with packets
    // queued.
    if (retired.get() || isLocked()) return true;
    if (!toRemote.isEmpty()) {
      return false;
    }
    for (CompletableFuture<SoftReference<MetaContextBase>> publication : childContexts.values()) {
      MetaContextBase child = resolvedChild(publication);
      if (child != null && !child.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isActive() {
    // Active only if this context and every ancestor are active.
    return isLocallyActive() && (parent == null || parent.isActive());
  }

  @Override
  public MetaContext connectionContext() {
    return parent == null ? this : parent.connectionContext();
  }

  @Override
  public void onWritable(BooleanConsumer listener) {
    writableListener = listener;
    listener.accept(isActive());
  }

  @Override
  public void onFirstWritable(ARunnable listener) {
    onWritable(writable -> {
      if (writable && firstWritableFlag.compareAndSet(false, true))
        listener.run();
    });
  }

  @Override
  public void fireWritable(boolean writable) {
    BooleanConsumer listener = writableListener;
    if (listener != null) {
      listener.accept(writable);
    }
    for (CompletableFuture<SoftReference<MetaContextBase>> publication : childContexts.values()) {
      MetaContextBase child = resolvedChild(publication);
      if (child != null) {
        child.fireWritable(writable);
      }
    }
  }

  @Override
  public int size() {
    if (retired.get()) {
      return 0;
    }
    int total = 0;
    for (LazyPacket packet : toRemote) {
      total += packet.size();
    }
    for (CompletableFuture<SoftReference<MetaContextBase>> publication : childContexts.values()) {
      MetaContextBase child = resolvedChild(publication);
      if (child != null) {
        total += child.size();
      }
    }
    return total;
  }

  protected DataInOut acquireDataOut() {
    return DataInOut.POOL.acquire();
  }

  protected void releaseDataOut(DataInOut out) {
    DataInOut.POOL.release(out);
  }

  @Override
  public byte[] remoteDataToArray() {
    DataInOut out = acquireDataOut();
    try {
      remoteDataToArray(out);
      return out.toArray();
    } finally {
      releaseDataOut(out);
    }
  }

  @Override
  public void remoteDataToArray(DataOut out) {
    // Polls until the queue is empty, so packets added during the drain go out in the same pass.
    while (true) {
      var t = toRemote.poll();
      if (t == null) break;
      t.serialize(out);
    }
  }

  /**
   * Subclasses override this to give children their own buffer handling.
   */
  protected MetaContextBase createChildContext() {
    return new MetaContextBase();
  }

  /**
   * Builds one child: parent is set before the factory runs, a non-null factory result becomes the
   * local API, and the child must end with a local API. On failure the future fails and the
   * mapping is dropped, so the next lookup retries. The finally block drops the thread-local set
   * once it is empty.
   */
  private MetaContextBase initializeChildContext(KeyWrapper key,
      CompletableFuture<SoftReference<MetaContextBase>> publication,
      AFunction<MetaContext, ?> factory) {
    Set<KeyWrapper> active = childContextCreations.get();
    if (!active.add(key)) {
      IllegalStateException failure = new IllegalStateException("Recursive context initialization for the same key");
      publication.completeExceptionally(failure);
      childContexts.remove(key, publication);
      throw failure;
    }
    try {
      MetaContextBase created = Objects.requireNonNull(createChildContext(), "createChildContext() returned null");
      created.parent = this;
      Object configuredApi = factory.apply(created);
      if (configuredApi != null) {
        created.localApi = configuredApi;
      }
      Objects.requireNonNull(created.localApi, "Context factory did not configure local API");
      publication.complete(new SoftReference<>(created));
      return created;
    } catch (RuntimeException | Error failure) {
      publication.completeExceptionally(failure);
      childContexts.remove(key, publication);
      throw failure;
    } finally {
      active.remove(key);
      if (active.isEmpty()) childContextCreations.remove();
    }
  }

  /**
   * Blocks until the publishing thread finishes; a failed build has its mapping removed and its
   * cause rethrown unwrapped.
   */
  private MetaContextBase awaitChildContext(KeyWrapper key,
      CompletableFuture<SoftReference<MetaContextBase>> publication) {
    try {
      SoftReference<MetaContextBase> reference = publication.join();
      return reference != null ? reference.get() : null;
    } catch (CompletionException failure) {
      childContexts.remove(key, publication);
      Throwable cause = failure.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new IllegalStateException("Context factory failed", cause);
    }
  }

  /**
   * Never blocks: in-progress, failed or collected children come back null.
   */
  private MetaContextBase resolvedChild(CompletableFuture<SoftReference<MetaContextBase>> publication) {
    if (!publication.isDone() || publication.isCompletedExceptionally()) return null;
    SoftReference<MetaContextBase> reference = publication.getNow(null);
    return reference != null ? reference.get() : null;
  }

  private boolean isRecursiveChildContextCreation(KeyWrapper key) {
    Set<KeyWrapper> active = childContextCreations.get();
    boolean recursive = active.contains(key);
    // The per-thread set is dropped when empty, so threads do not keep an empty set behind.
    if (active.isEmpty()) childContextCreations.remove();
    return recursive;
  }

  public void retire() {
    // Only the first call acts.
    if (!retired.compareAndSet(false, true)) {
      return;
    }
    int discardedSize = 0;
    LazyPacket packet;
    while ((packet = toRemote.poll()) != null) {
      discardedSize += packet.size();
    }
    if (discardedSize != 0) {
      size.addAndGet(-discardedSize);
    }
    fireWritable(false);
  }

  /**
   * The keys are copied, so the cached hash cannot drift; equality compares elements in order, so
   * ("a", 1) and ("a", 1) find the same child but (1, "a") does not.
   */
  private static class KeyWrapper {
    private final Object[] keys;
    private final int hash;

    KeyWrapper(Object[] keys) {
      Objects.requireNonNull(keys, "Context keys must not be null");
      this.keys = Arrays.copyOf(keys, keys.length);
      this.hash = Arrays.hashCode(this.keys);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof KeyWrapper)) return false;
      return Arrays.equals(keys, ((KeyWrapper) o).keys);
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }
}
