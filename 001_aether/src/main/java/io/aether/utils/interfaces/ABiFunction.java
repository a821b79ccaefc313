/*
 * BiFunction whose apply calls apply2, which may throw checked exceptions; any Throwable goes to
 * RU.error, whose result is returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.util.function.BiFunction;

public interface ABiFunction <T, T2, R> extends BiFunction<T, T2, R>{
	@Override
	public default R apply(T b, T2 b2) {
		try {
			return apply2(b, b2);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}
	public R apply2(T b, T2 b2) throws Throwable;

}
