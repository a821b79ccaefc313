/*
 * Keeps trying to open one client connection to a URI until a context connects or the client is
 * destroyed. Each attempt runs through RU.schedule, opens a non-blocking SocketChannel, wraps it
 * in a FastApiContextClientNIO and publishes it in currentContextRef. Listeners on that context's
 * connectedFuture then either complete resultFuture with it, or clear it and schedule another
 * attempt after 500 ms. An 800 ms timeout errors a stalled context so it joins the same retry
 * path. connect may run once per instance, and destroy cancels resultFuture, the pending attempt
 * and the current context.
 */
package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaClient;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.RU;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

public class FastMetaClientNIO<LT, RT extends RemoteApi> implements FastMetaClient<LT, RT> {

    private static final long RECONNECT_DELAY_MS = 500;
    private static final long CONNECT_ATTEMPT_TIMEOUT_MS = 800;
    /**
     * Holds the context in flight; publishing by compareAndSet from null keeps a second attempt
     * from replacing the first, and clearing by compareAndSet against a specific context keeps an
     * old listener from removing a newer one.
     */
    private final AtomicReference<FastApiContextClientNIO<LT, RT>> currentContextRef = new AtomicReference<>();
    private final LNode logContext = Log.createContext();
    /**
     * Only the latest scheduled attempt is kept, so destroy can cancel it.
     */
    private final AtomicReference<ScheduledFuture<?>> connectAttemptFutureRef = new AtomicReference<>();
    /**
     * Once final, by success or cancellation, no further attempt is scheduled or started.
     */
    private final ARFuture<FastApiContextClientNIO<LT, RT>> resultFuture = ARFuture.make();
    private URI uri;
    private FastMetaApi<LT, ?> localApiMeta;
    private FastMetaApi<?, RT> remoteApiMeta;
    private AFunction<RT, LT> localApi;

    public FastMetaClientNIO() {
        // Cancelling the returned future from outside tears the client down.
        resultFuture.onCancel(() -> {
            Log.warn("Connection cancelled via resultFuture for URI: $uri", "uri", uri);
            destroy(true);
        });
    }

    @Override
    public ARFuture<FastApiContextClientNIO<LT, RT>> connect(URI uri,
                                                             FastMetaApi<LT, ?> localApiMeta,
                                                             FastMetaApi<?, RT> remoteApiMeta,
                                                             AFunction<RT, LT> localApi) {
        // A non-null uri marks the instance as used, so a second call fails without touching the
        // first connection.
        if (this.uri != null) {
            return ARFuture.doThrow(new IllegalStateException("Client connection parameters were already set. Create a new client instance."));
        }
        this.uri = uri;
        this.localApiMeta = localApiMeta;
        this.remoteApiMeta = remoteApiMeta;
        this.localApi = localApi;

        // A client destroyed before connect keeps its cancelled future and starts no attempt.
        if (resultFuture.isFinalStatus()) return resultFuture;
        scheduleConnectAttempt(0);
        return resultFuture;
    }

    private void scheduleConnectAttempt(long delayMs) {
        if (resultFuture.isFinalStatus()) return;

        ARunnable connectionTask = Log.wrap(() -> {
            // Checked again at run time, since destroy or a success may have happened after
            // scheduling.
            if (resultFuture.isFinalStatus()) {
                Log.debug("Connection task aborted, result is final.", "uri", uri);
                return;
            }
            FastApiContextClientNIO<LT, RT> existingContext = currentContextRef.get();
            // An existing context is handled by state: connected means finish with it, still
            // pending means check again in 500 ms, errored means clear and close it before a fresh
            // attempt.
            if (existingContext != null) {
                if (existingContext.connectedFuture.isDone()) {
                    Log.info("Found completed context during check. Finalizing.", "uri", uri);
                    resultFuture.tryDone(existingContext);
                    return;
                }
                if (!existingContext.connectedFuture.isError()) {
                    Log.debug("Connection attempt already in progress. Waiting.", "uri", uri);
                    scheduleConnectAttempt(RECONNECT_DELAY_MS);
                    return;
                }
                Log.warn("Found stale context in error state. Clearing and retrying...", "uri", uri);
                currentContextRef.compareAndSet(existingContext, null);
                existingContext.close();
            }

            SocketChannel channel = null;
            FastApiContextClientNIO<LT, RT> newContext = null;
            try {
                InetSocketAddress address = new InetSocketAddress(uri.getHost(), uri.getPort());
                Log.info("Attempting connection to: $uri", "socket", "nio client", "uri", uri, "address", address);
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                channel.connect(address);
                newContext = new FastApiContextClientNIO<>(channel, localApiMeta, remoteApiMeta, localApi, logContext);
                // Only the first context published wins; a losing attempt closes its own context
                // and checks back later, when it may find the winner connected.
                if (currentContextRef.compareAndSet(null, newContext)) {
                    setupContextListeners(newContext);
                } else {
                    Log.warn("Connection race condition. Aborting redundant attempt.", "uri", uri);
                    newContext.close();
                    scheduleConnectAttempt(RECONNECT_DELAY_MS);
                }
            } catch (IOException e) {
                String errorType = e.getClass().getSimpleName();
                Log.warn("Synchronous connection setup failed with $errorType for URI: $uri. Retrying in $delayMs...", e, "socket", "nio client", "uri", uri, "errorType", errorType, "delayMs", RECONNECT_DELAY_MS);
                closeChannelQuietly(channel);
                currentContextRef.compareAndSet(newContext, null);
                scheduleConnectAttempt(RECONNECT_DELAY_MS);
            } catch (Exception e) {
                Log.warn("Critical connection setup failed for URI: $uri. Retrying in $delayMs...", e, "socket", "nio client", "uri", uri, "delayMs", RECONNECT_DELAY_MS);
                closeChannelQuietly(channel);
                currentContextRef.compareAndSet(newContext, null);
                scheduleConnectAttempt(RECONNECT_DELAY_MS);
            }
        });
        var newAttempt = RU.schedule(delayMs, connectionTask);
        connectAttemptFutureRef.set(newAttempt);
    }

    private void setupContextListeners(FastApiContextClientNIO<LT, RT> context) {
        AFuture connectedFuture = context.connectedFuture;
        // Completes resultFuture on success, or clears this context and schedules a retry on error
        // or cancellation; it does nothing once resultFuture is final.
        connectedFuture.addListener(Log.wrap(f -> {
            try {
                if (resultFuture.isFinalStatus()) return;
                if (f.isDone()) {
                    Log.info("Connection successful for URI: $uri", "socket", "nio client", "uri", uri);
                    // A false tryDone means resultFuture became final meanwhile, so this connected
                    // context is not handed out and is closed.
                    if (!resultFuture.tryDone(context)) {
                        Log.warn("Connection succeeded but resultFuture was already final. Closing context.", "uri", uri);
                        context.close();
                    }
                } else if (f.isError()) {
                    Log.warn("Asynchronous connection error for URI: $uri. Attempting reconnect...", f.getError(), "socket", "nio client", "uri", uri);
                    currentContextRef.compareAndSet(context, null);
                    context.close();
                    scheduleConnectAttempt(RECONNECT_DELAY_MS);
                } else if (f.isCanceled()) {
                    Log.warn("Connection context was cancelled internally for URI: $uri. Retrying...", "socket", "nio client", "uri", uri);
                    currentContextRef.compareAndSet(context, null);
                    scheduleConnectAttempt(RECONNECT_DELAY_MS);
                }
            } catch (Exception e) {
                Log.warn("CRITICAL: Failure inside connection listener. Retrying.", e, "uri", uri);

                // The finally keeps a retry scheduled even if closing the context throws.
                try {
                    currentContextRef.compareAndSet(context, null);
                    context.close();
                } finally {
                    if (!resultFuture.isFinalStatus()) {
                        scheduleConnectAttempt(RECONNECT_DELAY_MS);
                    }
                }
            }
        }));

        // Example: a connect that never completes is errored at 800 ms, the listener closes it and
        // the next attempt starts 500 ms later, about 1300 ms after this timer began.
        connectedFuture.timeoutMs(CONNECT_ATTEMPT_TIMEOUT_MS, () -> {
            if (resultFuture.isFinalStatus() || connectedFuture.isFinalStatus()) {
                return;
            }
            Log.warn("Connection attempt timed out (stalled context) for URI: $uri. Retrying...", "uri", uri);
            connectedFuture.error(new RuntimeException("Connection context stalled (timeout " + CONNECT_ATTEMPT_TIMEOUT_MS + "ms)"));
        });
    }

    /**
     * Closes a channel that no context has taken over yet, ignoring close errors.
     */
    private void closeChannelQuietly(SocketChannel channel) {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public AFuture destroy(boolean force) {
        Log.info("Destroying FastMetaClient (force=$force) for URI: $uri", "force", force, "uri", uri);
        resultFuture.tryCancel();
        ScheduledFuture<?> scheduledFuture = connectAttemptFutureRef.getAndSet(null);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(force);
        }
        var context = currentContextRef.getAndSet(null);
        if (context == null) {
            Log.debug("No active connection context to destroy.", "uri", uri);
            return AFuture.completed();
        }
        Log.info("Initiating context destruction (force=$force).", "socket", "nio client", "force", force);
        return context.close();
    }
}
