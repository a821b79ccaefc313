/*
 * Maps an int to a fastutil IntIterable: apply calls apply2 and, on any Throwable, returns
 * RU.error's result cast to IntIterable.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

import it.unimi.dsi.fastutil.ints.IntIterable;

public interface AFunctionL2IterableInt {
	public IntIterable apply2(int l);
	
	public default IntIterable apply(int l) {
		try {
			return apply2(l);
		} catch (Throwable e) {
			return (IntIterable) RU.error(e);
		}
	}

}
