package io.aether.utils.streams;

/**
 * A BufferNode that sends a force value on after each flush that emptied a queue holding data, so
 * the next node flushes without being asked.
 */
public class BufferNodeAutoFlush<TRead, TWrite> extends BufferNode<TRead, TWrite> {

    @Override
    protected BufferNode<TRead, TWrite>.BGateUp initUp() {
        return new BGateUp() {
            @Override
            void flushTasks() {
                boolean withData = countDataValues() > 0;
                super.flushTasks();
                if (withData && queue.isEmpty()) pair().send(Value.ofForce());
            }
        };
    }

    @Override
    protected BufferNode<TRead, TWrite>.BGateDown initDown() {
        return new BGateDown() {
            @Override
            void flushTasks() {
                boolean withData = countDataValues() > 0;
                super.flushTasks();
                if (withData && queue.isEmpty()) pair().send(Value.ofForce());
            }
        };
    }
}
