/*
 * Maps an object to an Iterable: apply calls apply2; any Throwable goes to RU.error, whose result
 * is returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionO2Iterable <T, E> {
	public Iterable<E> apply2(T t);
	
	public default Iterable<E> apply(T t) {
		try {
			return apply2(t);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
