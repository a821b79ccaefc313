/*
 * Describes one connection's side of remote-method calls. Outgoing packets are queued with
 * sendToRemote, drained through flush or onFlush actions, and written out as bytes by
 * remoteDataToArray. Many members are defaults that do nothing, return this or null, or throw, so
 * a transport overrides only what it supports. The invoke hooks log by default, recording only the
 * method name and argument count.
 */
package io.aether.net.fastMeta;

import io.aether.logger.Log;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.AFutureBase;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplierBoolean;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.Arrays;
import java.util.Objects;

public interface MetaContext extends ToString {

    /**
     * No-op context: sending and flushing drop the data, it reports empty with size 0, and lookups
     * and the local API return null.
     */
    public static final MetaContext STUB = new MetaContext() {
        @Override
        public void sendToRemote(LazyPacket data) {

        }

        @Override
        public boolean isLocked() {
            return false;
        }

        @Override
        public AutoCloseable lock() {
            // Returns null instead of an AutoCloseable, so try-with-resources on STUB.lock() runs
            // its body and skips close.
            return null;
        }

        @Override
        public void onFlush(ARunnable flushAction) {

        }

        @Override
        public Object getLocalApi() {
            return null;
        }

        @Override
        public MetaContext findContext(AFunction factory, Object... keys) {
            return null;
        }

        @Override
        public void setActivePredicate(ASupplierBoolean predicate) {

        }

        @Override
        public void setLocalMethodBeforeListener(AConsumer<String> listener) {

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
        public void flush() {

        }

        @Override
        public void remoteDataToArray(DataOut out) {

        }
    };
    /**
     * Shared exception and pre-failed futures for calls made while a context is inactive. The same
     * instances are reused, so the stack trace points at class initialisation, not at the caller.
     */
    public static final IllegalStateException CONTEXT_NOT_ACTIVE = new IllegalStateException("Transport context is not active");
    public static final ARFuture CONTEXT_NOT_ACTIVE_FUTURE = (ARFuture) ARFuture.make().error(CONTEXT_NOT_ACTIVE);
    public static final AFuture CONTEXT_NOT_ACTIVE_AFUTURE = AFuture.make().error(CONTEXT_NOT_ACTIVE);

    default <RT, RT2 extends RemoteApi> RT2 makeRemote(FastMetaApi<RT, RT2> meta) {
        return meta.makeRemote(this);
    }

    public void sendToRemote(LazyPacket data);

    default void sendToRemote(byte[] data) {
        // Null is rejected at once, and the copy keeps later changes by the caller from altering
        // what is sent.
        Objects.requireNonNull(data, "Remote packet data must not be null");
        final byte[] packetData = Arrays.copyOf(data, data.length);
        sendToRemote(new LazyPacket() {
            @Override
            public int size() {
                return packetData.length;
            }

            @Override
            public void serialize(DataOut out) {
                out.write(packetData);
            }
        });
    }

    public boolean isLocked();

    default void flush() {

    }

    public AutoCloseable lock();

    default void invokeLocalMethodBefore(String methodName, String[] argsNames, Object[] argsValues) {
        Log.trace("cmd local before: $methodName", "methodName", methodName, "argumentCount",
                Integer.valueOf(argsNames == null ? 0 : argsNames.length));
    }

    default void invokeLocalMethodAfter(String methodName, AFutureBase<?> result, String[] argsNames, Object[] argsValues) {
        Log.trace("cmd local after : $methodName", "methodName", methodName, "argumentCount",
                Integer.valueOf(argsNames == null ? 0 : argsNames.length));
    }

    default void invokeRemoteMethodAfter(String methodName, AFutureBase<?> result, String[] argsNames, Object[] argsValues) {
        Log.trace("cmd remote      : $methodName", "methodName", methodName, "argumentCount",
                Integer.valueOf(argsNames == null ? 0 : argsNames.length));
    }

    /**
     * Writes the pending remote data into a fresh DataInOut and returns its bytes.
     */
    default byte[] remoteDataToArray() {
        final DataInOut out = new DataInOut();
        this.remoteDataToArray(out);
        return out.toArray();
    }

    void remoteDataToArray(DataOut out);


    /**
     * By default, closing finishes at once with a completed future.
     */
    default AFuture close() {
        return AFuture.completed();
    }

    default void onWritable(BooleanConsumer listener) {

    }

    default void onFirstWritable(ARunnable listener) {

    }

    default void fireWritable(boolean writable) {

    }

    public boolean isEmpty();

    public int size();

    /**
     * Reports active unless overridden; this default does not consult setActivePredicate.
     */
    default boolean isActive() {
        return true;
    }

    public void setActivePredicate(ASupplierBoolean predicate);

    public void setLocalMethodBeforeListener(AConsumer<String> method);

    /**
     * Returns this by default, for contexts that are themselves the connection.
     */
    default MetaContext connectionContext() {
        return this;
    }

    public MetaContext findContext(AFunction<MetaContext, ?> factory, Object... keys);

    public Object getLocalApi();

    default <T, R extends RemoteApi> void switchLocalApi(T localApi, FastMetaApi<T, R> meta) {
        throw new UnsupportedOperationException("Local API switching is not supported by this context");
    }

    /**
     * Returns null by default, as this default records no switch.
     */
    default FastMetaApi<?, ?> applyLocalApiSwitch() {
        return null;
    }

    default Object getProperty(int key) {
        return null;
    }

    public void onFlush(ARunnable flushAction);

    /**
     * Registers a flush action that skips empty contexts, serialises the pending remote data, and
     * calls c only when at least one byte came out. If isEmpty is false but remoteDataToArray
     * yields zero bytes, c is not called.
     */
    default void onFlushData(AConsumer<byte[]> c) {
        onFlush(() -> {
            if (isEmpty()) {
                return;
            }
            final byte[] d = remoteDataToArray();
            if (d.length == 0) {
                return;
            }
            c.accept(d);
        });
    }
}
