/*
 * Marks the wrapped value as a request while keeping its other flags.
 */
package io.aether.utils.streams;

public class ValueAddRequest<T> extends ValueProxy<T> {
    public ValueAddRequest(Value<T> self) {
        super(self);
    }

    @Override
    public boolean isRequestData() {
        return true;
    }

}
