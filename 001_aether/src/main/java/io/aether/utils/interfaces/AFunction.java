package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.util.function.Function;

public interface AFunction<T, R> extends Function<T, R> {
	/**
	 * The identity function, shared by every caller.
	 */
	static AFunction<?, ?> STUB = v -> v;

	/**
	 * Overrides Function.apply, with failures routed through RU.error.
	 */
	@Override
	public default R apply(T t) {
		try {
			return apply2(t);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

	public R apply2(T t) throws Throwable;

	static <T, R> AFunction<T, R> stub() {
		return RU.cast(STUB);
	}
}
