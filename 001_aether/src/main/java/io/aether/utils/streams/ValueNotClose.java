/*
 * Hides the wrapped value's close flag; everything else is inherited from ValueProxy.
 */
package io.aether.utils.streams;

public class ValueNotClose<T> extends ValueProxy<T> {
    public ValueNotClose(Value<T> self) {
        super(self);
    }

    @Override
    public boolean isClose() {
        return false;
    }
}
