/*
 * Lists error kinds with no explicit codes, so each constant's ordinal, and anything relying on
 * it, depends on declaration order.
 */
package io.aether.net.exceptions;

public enum ErrorId {
    UNKNOWN,
    NO_AUTH,
    UNKNOWN_ALIAS,
    NO_ACCESS,
    BAD_CMD,
    BAD_SIZE,
    BAD_ARGUMENTS,
    BAD_TYPE,
    ALREADY_REGISTRATION,
    BAD_CRYPT_TYPE,
    INNER_EXCEPTION,
    BLOCKED_CLIENT,
    UNSUPPORTED,
    STREAM_IS_NOT_WRITABLE,
    DESERIALIZATION_ERROR,
    TIMEOUT,
    MSG_TO_SELF,
    CRYPTO
}
