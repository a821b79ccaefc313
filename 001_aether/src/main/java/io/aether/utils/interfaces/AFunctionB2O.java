/*
 * Byte-to-object function: apply calls apply2; any Throwable goes to RU.error, whose result is
 * returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionB2O <T> {
	public T apply2(byte b);
	
	public default T apply(byte b) {
		try {
			return apply2(b);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
