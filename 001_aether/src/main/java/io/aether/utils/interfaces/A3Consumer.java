package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface A3Consumer<A, B, C> {
	/**
	 * Any Throwable from accept2 goes to RU.error.
	 */
	default void accept(A a, B b, C c) {
		try {
			accept2(a, b, c);
		} catch (Throwable e) {
			RU.error(e);
		}
	}

	void accept2(A a, B b, C c) throws Throwable;
}
