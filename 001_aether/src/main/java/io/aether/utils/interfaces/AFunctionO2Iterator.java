/*
 * Maps an object to a java.util Iterator: apply calls apply2, and any Throwable goes to RU.error,
 * whose result is returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.util.Iterator;

public interface AFunctionO2Iterator <T, E> {
	public Iterator<E> apply2(T t);
	
	public default Iterator<E> apply(T t) {
		try {
			return apply2(t);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
