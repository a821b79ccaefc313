/*
 * Callback for a resolved value or an error; by default an error is only logged as a warning, with
 * this callback as self.
 */
package io.aether.utils.interfaces;

import io.aether.logger.Log;
import io.aether.utils.futures.ARFuture;

public interface Future <T> {
	void onResolved(T t);

	default void onError(int errorCode, Exception ex) {
		Log.warn("Future error: $self", ex, "self", this);
	}

	/**
	 * Adapts an ARFuture: a value goes to tryDone and an error to tryError, with the error code
	 * dropped.
	 */
	public static <V> Future<V> of(final ARFuture<V> f) {
		return new Future<V>() {
			@Override
			public void onResolved(V t) {
				f.tryDone(t);
			}

			@Override
			public void onError(int ec, Exception ex) {
				f.tryError(ex);
			}
		};
	}
}
