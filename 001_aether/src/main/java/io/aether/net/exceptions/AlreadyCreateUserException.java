/*
 * Runtime exception that carries a UUID, available through getUid, and sets no message.
 */
package io.aether.net.exceptions;

import java.util.UUID;

public class AlreadyCreateUserException extends RuntimeException{
    private final UUID uid;
    public AlreadyCreateUserException(UUID uid){
        this.uid=uid;
    }
    public UUID getUid() {
        return uid;
    }
}
