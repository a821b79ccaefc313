package io.aether.net.fastMeta.nio;

import java.nio.channels.SelectionKey;

/**
 * Внутренний интерфейс обработчика событий NIO.
 */
interface NioEventHandler {
    /**
     * Вызывается Реактором (в потоке Реактора) при наступлении событий I/O.
     * @param key Ключ, для которого наступило событие.
     */
    void handleEvent(SelectionKey key) throws Exception;

    /**
     * Вызывается Реактором (в потоке Реактора) при ошибке канала.
     * @param cause Причина ошибки.
     */
    void closeConnection(Exception cause);
}
