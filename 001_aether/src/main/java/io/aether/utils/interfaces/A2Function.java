/*
 * Two-argument function: apply calls apply2 and passes any Throwable to RU.error, returning its
 * result.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface A2Function <T1, T2, R> {
	
	default R apply(T1 b1, T2 b2) {
		try {
			return apply2(b1, b2);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}
	R apply2(T1 b1, T2 b2) throws Throwable;

}
