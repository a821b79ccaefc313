/*
 * Short-to-object function: apply calls apply2; any Throwable goes to RU.error, whose result is
 * returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionS2O <T> {
	public T apply2 (short s);
	
	public default T apply(short s) {
		try {
			return apply2(s);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
