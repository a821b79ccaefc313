/*
 * Unchecked exception with no message or fields of its own.
 */
package io.aether.utils.streams;

public class ClosedStreamException extends RuntimeException {
}
