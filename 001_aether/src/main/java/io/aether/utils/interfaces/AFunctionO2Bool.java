/*
 * Object-to-boolean function: apply calls apply2; any Throwable goes to RU.error, whose result is
 * then returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionO2Bool <T> {
	public boolean apply2(T t);
	
	public default boolean apply(T t) {
		try {
			return apply2(t);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
