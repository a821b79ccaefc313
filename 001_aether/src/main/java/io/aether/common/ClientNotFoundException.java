/*
 * An AetherException that carries a single client UUID in a public final field.
 */
package io.aether.common;

import io.aether.net.fastMeta.AetherException;

import java.util.UUID;

public class ClientNotFoundException extends AetherException {
    public final UUID uid;
    public ClientNotFoundException(UUID uid) {
        this.uid = uid;
    }
}
