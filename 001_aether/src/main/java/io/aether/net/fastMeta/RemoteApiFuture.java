/*
 * Collects actions to run against a remote API proxy once a connection context exists. executeAll
 * builds the proxy through meta. It then runs each queued one-shot action once, in order, and then
 * every permanent action, which stays for later passes. runRes queues a result-producing action
 * and returns its future before the action has run.
 */
package io.aether.net.fastMeta;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.ABiFunction;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RemoteApiFuture<T extends RemoteApi> {

  final Queue<ABiConsumer<T, AFuture>> queue = new ConcurrentLinkedQueue<>();
  final Set<ABiConsumer<T, AFuture>> permanent = new ConcurrentHashSet<>();
  final FastMetaApi<?, T> meta;
  final LNode logContext = Log.of();

  public RemoteApiFuture(FastMetaApi<?, T> meta) {
    this.meta = meta;
  }

  public void run(AConsumer<T> t) {
    run(Log.wrap((a, f) -> t.accept(a)));
  }

  public void run(ABiConsumer<T, AFuture> t) {
    queue.add(Log.wrap(t));
  }

  public <R> ARFuture<R> runRes(AFunction<T, ARFuture<R>> t) {
    return runRes((a,f)->t.apply(a));
  }

    public <R> ARFuture<R> runRes(ABiFunction<T, AFuture, ARFuture<R>> t) {
    final ARFuture<R> res = ARFuture.make();
    // res completes only when the action's own future does, through to(res), so it stays pending
    // until some executeAll runs this action.
    run((a, f) -> t.apply(a, f).to(res));
    return res;
  }

  public void executeAll(FastFutureContext ctx, AFuture sendFuture) {
    try (var ln = logContext.context()) {
      T api = meta.makeRemote(ctx);
      // Polling until empty also runs actions that an action queues during this same pass.
      var e = queue.poll();
      while (e != null) {
        e.accept(api, sendFuture);
        e = queue.poll();
      }
      for (ABiConsumer<T, AFuture> t : permanent) {
        t.accept(api, sendFuture);
      }
    }
  }

  public void addPermanent(AConsumer<T> task) {
    permanent.add((a, f) -> task.accept(a));
  }

  public void addPermanent(ABiConsumer<T, AFuture> task) {
    permanent.add(Log.wrap(task));
  }

  public boolean isEmpty() {
    return queue.isEmpty() && permanent.isEmpty();
  }

  public int size() {
    return queue.size() + permanent.size();
  }
}
