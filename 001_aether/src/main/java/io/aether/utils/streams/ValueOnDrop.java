/*
 * Runs the task before passing success on to the wrapped value; Value.onSuccess builds this
 * wrapper.
 */
package io.aether.utils.streams;

import io.aether.utils.interfaces.AConsumer;

public class ValueOnDrop<T> extends ValueProxy<T> {
    private final AConsumer<Object> task;

    public ValueOnDrop(Value<T> self, AConsumer<Object> task) {
        super(self);
        this.task = task;
    }

    @Override
    public void success(Object owner) {
        task.accept(owner);
        self.success(owner);
    }
}
