/*
 * The five key kinds passed to providers when creating keys from data.
 */
package io.aether.crypto;

public enum KeyType {
    SYMMETRIC,
    ASYMMETRIC_PUBLIC,
    ASYMMETRIC_PRIVATE,
    SIGN_PUBLIC,
    SIGN_PRIVATE
}
