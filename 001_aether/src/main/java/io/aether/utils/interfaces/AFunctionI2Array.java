/*
 * Int-to-int-array function: apply calls apply2; on any Throwable it returns RU.error's result
 * cast to int[].
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AFunctionI2Array {
	public int[] apply2(int i);
	
	public default int[] apply(int i) {
		try {
			return apply2(i);
		} catch (Throwable e) {
			return (int[]) RU.error(e);
		}
	}

}
