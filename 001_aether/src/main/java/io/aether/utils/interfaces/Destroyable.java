/*
 * Object torn down by destroy(force), which returns an AFuture.
 */
package io.aether.utils.interfaces;

import io.aether.utils.futures.AFuture;

public interface Destroyable {

	AFuture destroy(boolean force);

	/**
	 * Wraps an existing instance so toString yields name while destroy(force) still delegates to
	 * it unchanged.
	 */
	public static Destroyable of(String name, Destroyable destroyable) {
		return new Destroyable() {
			@Override
			public String toString() {
				return name;
			}

			@Override
			public AFuture destroy(boolean force) {
				return destroyable.destroy(force);
			}
		};
	}
}
