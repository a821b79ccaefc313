/*
 * Long-to-int function: apply calls apply2; any Throwable goes to RU.error, whose result is
 * returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionL2I {
	public int apply2(long l);
	
	public default int apply(long l) {
		try {
			return apply2(l);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
