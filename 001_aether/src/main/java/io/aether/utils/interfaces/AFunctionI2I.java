/*
 * Int-to-int function: apply calls apply2; any Throwable goes to RU.error, whose result is
 * returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionI2I {
	public int apply2(int i);
	
	public default int apply(int i) {
		try {
			return apply2(i);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
