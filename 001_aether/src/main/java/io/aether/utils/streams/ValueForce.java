/*
 * Force marker with no payload. isForce is true and isData is false, and its callbacks do nothing,
 * so Value.ofForce() can hand out one shared instance.
 */
package io.aether.utils.streams;

import io.aether.utils.AString;

public class ValueForce implements Value<Object> {
    @Override
    public Object data() {
        return null;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public void toString(AString sb) {
        sb.add("valueForce()");
    }

    @Override
    public boolean isData() {
        return false;
    }

    @Override
    public void reject(Object owner, long blockId) {

    }

    @Override
    public void enter(Object owner) {

    }

    @Override
    public boolean isForce() {
        return true;
    }

    @Override
    public void success(Object owner) {

    }
}
