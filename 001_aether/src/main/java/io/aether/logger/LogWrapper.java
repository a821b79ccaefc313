/*
 * Marker interface with no members.
 */
package io.aether.logger;

public interface LogWrapper {
}
