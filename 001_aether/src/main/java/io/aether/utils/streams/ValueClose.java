/*
 * Close marker with no payload. isClose is true and isData is false, and enter, success and reject
 * do nothing, so a single shared instance can be reused.
 */
package io.aether.utils.streams;

import io.aether.utils.AString;

public class ValueClose implements Value<Object> {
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
        sb.add("valueClose()");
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
    public void success(Object owner) {

    }

    @Override
    public boolean isClose() {
        return true;
    }
}
