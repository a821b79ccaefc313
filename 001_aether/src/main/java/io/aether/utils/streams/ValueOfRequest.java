/*
 * Bare request carrying an id chosen by the caller or drawn from BLOCK_COUNTER. It has no payload
 * and its callbacks do nothing.
 */
package io.aether.utils.streams;

public class ValueOfRequest<T> implements Value<T> {

    private final long id;

    public ValueOfRequest(long id) {
        this.id = id;
    }

    @Override
    public T data() {
        return null;
    }


    @Override
    public boolean isRequestData() {
        return true;
    }

    /**
     * Always true, whatever the other flags report.
     */
    @Override
    public boolean isOnlyRequestData() {
        return true;
    }

    /**
     * Switcher reads this id to unblock the sending gate.
     */
    @Override
    public long getRequestDataId() {
        return id;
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
    public boolean isData() {
        return false;
    }
}
