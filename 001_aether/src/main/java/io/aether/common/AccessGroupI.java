/*
 * A group keyed by UUID with an owner, whose membership checks, additions and removals complete
 * asynchronously as ARFuture booleans.
 */
package io.aether.common;

import io.aether.utils.futures.ARFuture;

import java.util.UUID;

public interface AccessGroupI {
    UUID getId();
    UUID getOwner();
    ARFuture<Boolean> contains(UUID clientId);
    ARFuture<Boolean> add(UUID clientId);
    ARFuture<Boolean> remove(UUID clientId);
}
