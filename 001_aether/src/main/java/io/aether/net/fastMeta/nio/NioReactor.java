/*
 * Single-threaded event loop over one NIO Selector. Other threads hand it work through addTask,
 * which queues a Runnable and wakes select(), and the loop runs the queued tasks before each
 * select. Channel registration is such a task, so configureBlocking and register run on the loop
 * thread. Each ready key goes to the NioEventHandler attached at registration. stop() clears the
 * running flag and wakes the selector; after the loop exits, each remaining key's handler gets
 * closeConnection before the selector closes. Exceptions from tasks, handlers and select are
 * logged, and the loop keeps going.
 */
package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Реактор для управления каналами.
 * Использует java.nio.channels.Selector.
 */
class NioReactor implements Runnable {

    private final Selector selector;
    /**
     * Filled from any thread and drained only by the loop inside runPendingTasks.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * volatile, so the loop sees a stop() made on another thread without locking.
     */
    private volatile boolean running = true;
    private final LNode logContext = Log.of("socket", "reactor nio"); // ✅ LNode контекст

    NioReactor() throws IOException {
        this.selector = Selector.open();
    }

    /**
     * Останавливает реактор.
     */
    public void stop() {
        try (var l = logContext.context()) {
            Log.info("NioReactor stopping...");
        }
        running = false;
        selector.wakeup();
    }

    /**
     * Выполняет задачу в потоке реактора.
     * Используется для безопасного изменения состояния сокетов.
     */
    public void addTask(Runnable task) {
        tasks.add(task);
        // Without wakeup, a task added while select() blocks would wait until some I/O event
        // arrived.
        selector.wakeup();
    }

    /**
     * Регистрирует канал для событий ввода/вывода.
     */
    public void register(SelectableChannel channel, int ops, NioEventHandler handler) {
        addTask(Log.wrap(() -> {
            try {
                // ✅ ПРОВЕРКА: канал еще открыт?
                if (!channel.isOpen()) {
                    Log.warn("Attempted to register an already closed channel", "handler", handler);
                    if (handler != null) {
                        handler.closeConnection(new ClosedChannelException());
                    }
                    return;
                }
                
                // Selector registration requires non-blocking mode; on a blocking channel it
                // throws IllegalBlockingModeException, which the last catch handles.
                channel.configureBlocking(false);
                channel.register(selector, ops, handler);
                Log.trace("Channel registered successfully", "ops", ops, "handler", handler);
                
            } catch (ClosedChannelException e) {
                // ✅ СПЕЦИФИЧЕСКАЯ ОБРАБОТКА: канал закрылся во время регистрации
                Log.warn("Channel closed before registration completed", e, "handler", handler);
                // ClosedChannelException is an IOException, so its catch must come before the
                // IOException one to be reached.
                if (handler != null) {
                    handler.closeConnection(e);
                }
            } catch (IOException e) {
                Log.error("Failed to register channel", e, "handler", handler);
                if (handler != null) {
                    handler.closeConnection(e);
                }
            } catch (Exception e) {
                // ✅ ЛЮБЫЕ другие ошибки
                Log.error("Unexpected error during channel registration", e);
                if (handler != null) {
                    handler.closeConnection(e);
                }
            }
        }));
    }


    @Override
    public void run() {
        try (var mainLoopContext = logContext.context()) { // ✅ Контекст для всего цикла
            Log.info("NioReactor thread started.");
            while (running) {
                try {
                    // A task added between this call and select is not lost: a wakeup made before
                    // select makes that select return at once, and the next pass runs the task.
                    runPendingTasks();
                    int selectedCount = selector.select();
                    if (!running) {
                        break;
                    }
                    if (selectedCount == 0) {
                        continue;
                    }
                    var keys = selector.selectedKeys().iterator();
                    while (keys.hasNext()) {
                        var key = keys.next();
                        // The Selector never removes keys from the selected set itself; without
                        // this removal the key would be dispatched again on later passes.
                        keys.remove();
                        if (!key.isValid()) {
                            continue;
                        }
                        dispatch(key);
                    }
                } catch (IOException e) {
                    if (running) {
                        Log.error("NIO Reactor select() error", e);
                    }
                } catch (Exception e) {
                    Log.error("NIO Reactor loop unexpected error", e);
                }
            }
            Log.info("NioReactor loop finished.");
        } finally {
            // The finally block closes the selector even when an Error, which the catches above do
            // not catch, ends the loop.
            closeSelector();
        }
    }

    private void runPendingTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                Log.error("Error executing reactor task", e);
            }
        }
    }

    private void dispatch(SelectionKey key) {
        // Контекст Log уже настроен в методе run(), не нужен отдельный try-with-resources здесь.

        Object attachment = key.attachment();
        // A key without a handler can never be processed, so it is cancelled to keep it from being
        // selected again.
        if (!(attachment instanceof NioEventHandler)) {
            Log.warn("SelectionKey has no NioEventHandler attachment, cancelling", "key", key);
            key.cancel();
            return;
        }
        
        NioEventHandler handler = (NioEventHandler) attachment;
        try {
            handler.handleEvent(key);
        } catch (Exception e) {
            Log.error("NioEventHandler threw exception during handleEvent", e, "handler", handler);
            // Закрываем соединение при ошибке обработки
            try {
                handler.closeConnection(e);
            } catch (Exception closeEx) {
                Log.warn("Failed to close connection after event error", closeEx);
            }
        }
    }

    private void closeSelector() {
        try {
            if (selector.isOpen()) {
                // Закрываем все каналы
                for (SelectionKey key : selector.keys()) {
                    try {
                        // Each handler's own failure is ignored so that one bad handler cannot
                        // keep the rest from being closed; the key is cancelled either way.
                        Object attachment = key.attachment();
                        if (attachment instanceof NioEventHandler) {
                            ((NioEventHandler) attachment).closeConnection(new IOException("Reactor shutting down"));
                        }
                    } catch (Exception e) {
                        // Игнорируем ошибки при закрытии во время shutdown
                    }
                    key.cancel();
                }
                selector.close();
            }
            Log.info("NioReactor selector closed");
        } catch (IOException e) {
            Log.error("Error closing selector", e);
        }
    }
}
