/*
 * Contract for a connection context that sends byte arrays to the peer, keeps pending requests as
 * FutureRec records under int ids, and replies to incoming requests. Result and error replies
 * share one header built by replyHeader: command 0 or 1, then the request id. Each reply goes to
 * sendToRemote as a single array. Most other defaults do nothing or only write trace logs. An
 * implementation therefore supplies sending, future registration and lookup, remote data export
 * and the size checks.
 */
package io.aether.net.fastMeta;

import io.aether.logger.Log;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.AFutureBase;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplierBoolean;

public interface FastFutureContext extends MetaContext {

  /**
   * No-op context for serializer calls that need a context, as in replyHeader: sending and data
   * export do nothing, size is 0, regFuture answers 0, and flush or getFuture throw
   * UnsupportedOperationException.
   */
  FastFutureContext STUB = new FastFutureContext() {

        @Override
        public void sendToRemote(byte[] data) {

        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public int regFuture(FutureRec worker) {
            return 0;
        }


        @Override
        public void flush(AFuture sendFuture) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FutureRec getFuture(int requestId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remoteDataToArray(DataOut out) {

        }
    };

  default void sendResultToRemote(int requestId) {
    sendToRemote(replyHeader(0, requestId).toArray());
  }

  /**
   * The payload bytes follow the header as DataInOut.write appends them; no length or other
   * framing is added here.
   */
  default void sendResultToRemote(int requestId, byte[] data) {
    var d = replyHeader(0, requestId);
    d.write(data);
    sendToRemote(d.toArray());
  }

  /**
   * Error reply: command 1, then the request id, with no payload; the caller's command 1 reads it
   * and fails the future registered under that id.
   */
  default void sendErrorToRemote(int requestId) {
    sendToRemote(replyHeader(1, requestId).toArray());
  }

  /** The command, 0 for a result and 1 for an error, then the request id. */
  private static DataInOut replyHeader(int command, int requestId) {
    var d = new DataInOut();
    FastMeta.META_COMMAND.serialize(FastFutureContext.STUB, command, d);
    FastMeta.META_REQUEST_ID.serialize(FastFutureContext.STUB, requestId, d);
    return d;
  }

  void sendToRemote(byte[] data);

  /**
   * Returns an int id for the record; getFuture looks records up by an id of that kind.
   */
  int regFuture(FutureRec worker);

  default void regLocalFuture() {

  }

  FutureRec getFuture(int requestId);


  default void flush(AFuture sendFuture) {
  }

  /**
   * Flushes through flush(AFuture) with a fresh future, which completes only if the implementation's
   * flush(AFuture) completes it. MetaContext's flush() returns nothing, so the future stays here.
   */
  default void flush() {
    final AFuture f = AFuture.make();
    flush(f);
  }

  /**
   * The old generation sends whole byte arrays: a packet is serialized at once.
   */
  default void sendToRemote(LazyPacket data) {
    var d = new DataInOut();
    data.serialize(d);
    sendToRemote(d.toArray());
  }

  default boolean isLocked() {
    return false;
  }

  /**
   * Null means no lock; a null resource in try-with-resources is simply not closed, so no
   * exception follows.
   */
  default AutoCloseable lock() {
    return null;
  }

  default void onFlush(ARunnable flushAction) {
  }

  default Object getLocalApi() {
    return null;
  }

  default MetaContext findContext(AFunction<MetaContext, ?> factory, Object... keys) {
    throw new UnsupportedOperationException("Nested contexts are not supported by this context");
  }

  default void setActivePredicate(ASupplierBoolean predicate) {
  }

  default void setLocalMethodBeforeListener(AConsumer<String> method) {
  }


  /**
   * Builds the alternating key/value array that Log.trace takes: methodName, then one
   * arg_-prefixed name and its value per argument, so two arguments give 2 + 4 = 6 slots.
   * argsValues must be at least as long as argsNames, or indexing throws.
   */
  default void invokeLocalMethodBefore(String methodName, String[] argsNames, Object[] argsValues) {
    int len = argsNames.length;
    Object[] x = new Object[2 + 2 * len];
    x[0] = "methodName";
    x[1] = methodName;
    for (int i = 0; i < len; i++) {
      x[2 + 2 * i] = "arg_" + argsNames[i];
      x[3 + 2 * i] = argsValues[i];
    }
    Log.trace("cmd local before: $methodName", x);
  }

  /**
   * Same layout with the result in slots 2 and 3, so arguments start at index 4; two arguments
   * give 4 + 4 = 8 slots.
   */
  default void invokeLocalMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
    int len = argsNames.length;
    Object[] x = new Object[4 + 2 * len];
    x[0] = "methodName";
    x[1] = methodName;
    x[2] = "result";
    x[3] = result;
    for (int i = 0; i < len; i++) {
      x[4 + 2 * i] = "arg_" + argsNames[i];
      x[5 + 2 * i] = argsValues[i];
    }
    Log.trace("cmd local after : $methodName", x);
  }

  default void invokeRemoteMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
    int len = argsNames.length;
    Object[] x = new Object[4 + 2 * len];
    x[0] = "methodName";
    x[1] = methodName;
    x[2] = "result";
    x[3] = result;
    for (int i = 0; i < len; i++) {
      x[4 + 2 * i] = "arg_" + argsNames[i];
      x[5 + 2 * i] = argsValues[i];
    }
    Log.trace("cmd remote      : $methodName", x);
  }


  default byte[] remoteDataToArray() {
    var out = new DataInOut();
    remoteDataToArray(out);
    return out.toArray();
  }

  void remoteDataToArray(DataOut out);


  default AFuture close() {
    return AFuture.completed();
  }

  boolean isEmpty();

  int size();
}
