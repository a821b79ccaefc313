/*
 * A three-argument predicate whose test runs test2 and hands any thrown Throwable to RU.error,
 * returning its result. TRUE_STUB and FALSE_STUB are shared constants, and the methods of the same
 * names return them cast to the raw type.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface A3Predicate<A, B, C> {
	/**
	 * One shared instance each, so callers may compare against them by identity.
	 */
	static A3Predicate<?, ?, ?> TRUE_STUB = (a, b, c) -> true;
	static A3Predicate<?, ?, ?> FALSE_STUB = (a, b, c) -> false;

	boolean test2(A a, B b, C c);

	default boolean test(A a, B b, C c) {
		try {
			return test2(a, b, c);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

	@SuppressWarnings("rawtypes")
	static A3Predicate TRUE_STUB() {
		return RU.cast(TRUE_STUB);
	}

	@SuppressWarnings("rawtypes")
	static A3Predicate FALSE_STUB() {
		return RU.cast(FALSE_STUB);
	}
}
