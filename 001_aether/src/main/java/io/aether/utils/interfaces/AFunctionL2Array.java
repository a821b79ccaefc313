/*
 * Long-to-long-array function: apply calls apply2; on any Throwable it returns RU.error's result
 * cast to long[].
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionL2Array {
	public long[] apply2(long l);
	
	public default long[] apply(long l) {
		try {
			return apply2(l);
		} catch (Throwable e) {
			return (long[]) RU.error(e);
		}
	}

}
