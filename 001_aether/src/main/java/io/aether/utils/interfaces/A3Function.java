/*
 * Three-argument function: apply calls apply2 and hands any Throwable it throws to RU.error,
 * returning that result.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface A3Function <T1, T2, T3, R> {
	default R apply(T1 b1, T2 b2, T3 b3) {
		try {
			return apply2(b1, b2, b3);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}
	
	R apply2(T1 b1, T2 b2, T3 b3) throws Throwable;

}
