package io.aether.utils.interfaces;

/**
 * Simple alternative to {@link java.util.concurrent.Callable} whose call method declares no checked exceptions.
 *
 */
public interface ACallable<T> {
	/**
	 * There is no wrapper here, so a runtime exception thrown by call reaches the caller directly.
	 */
	T call();
}
