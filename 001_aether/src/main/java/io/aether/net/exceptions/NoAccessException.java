/*
 * AetherException subtype that stores a UUID in a package-visible field and exposes no getter.
 */
package io.aether.net.exceptions;

import io.aether.net.fastMeta.AetherException;

import java.util.UUID;

public class NoAccessException extends AetherException {
    final UUID uid;
    public NoAccessException(UUID uid){
        this.uid=uid;
    }
}
