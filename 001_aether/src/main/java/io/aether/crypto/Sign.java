/*
 * A provider-bound signature that exposes its raw signature bytes.
 */
package io.aether.crypto;

public interface Sign extends CryptoProviderUnit {
    byte [] getSignData();
}
