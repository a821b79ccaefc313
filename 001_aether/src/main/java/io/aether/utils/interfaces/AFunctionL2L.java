/*
 * Long-to-long function: apply calls apply2; any Throwable goes to RU.error, whose result is
 * returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionL2L {
	public long apply2(long l);
	
	public default long apply(long l) {
		try {
			return apply2(l);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
