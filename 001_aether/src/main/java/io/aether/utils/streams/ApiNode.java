package io.aether.utils.streams;

/**
 * Declares no members; only its three type parameters are defined.
 */
public interface ApiNode<LT, RT, DS> {
}
