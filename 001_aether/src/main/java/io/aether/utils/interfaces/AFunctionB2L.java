/*
 * Byte-to-long function: apply calls apply2; any Throwable goes to RU.error, whose result is
 * returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionB2L {
	public long apply2(byte b);
	
	public default long apply(byte b) {
		try {
			return apply2(b);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
