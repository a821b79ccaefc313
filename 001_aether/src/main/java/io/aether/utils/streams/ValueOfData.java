/*
 * Holds one data object and counts as a data value only when it is not null, so a null payload
 * makes isData false. The settle methods do nothing, so passing this value on or rejecting it has
 * no side effect; its string form wraps the data in value().
 */
package io.aether.utils.streams;

import io.aether.utils.AString;

/**
 * A plain data value. success, enter and reject do nothing; subclasses override them.
 */
public class ValueOfData<T> implements Value<T> {
    private final T data;

    public ValueOfData(T data) {
        this.data = data;
    }

    @Override
    public T data() {
        return data;
    }

    @Override
    public boolean isData() {
        return data != null;
    }

    @Override
    public void success(Object owner) {

    }

    @Override
    public void enter(Object owner) {

    }

    @Override
    public void reject(Object owner, long blockId) {

    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public void toString(AString sb) {
        sb.add("value(").add(data).add(")");
    }
}
