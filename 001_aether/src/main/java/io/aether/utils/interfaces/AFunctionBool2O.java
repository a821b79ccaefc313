/*
 * Boolean-to-object function: apply calls apply2; any Throwable goes to RU.error, whose result is
 * then returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionBool2O <T> {
	public T apply2(boolean b);
	
	public default T apply(boolean b) {
		try {
			return apply2(b);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
