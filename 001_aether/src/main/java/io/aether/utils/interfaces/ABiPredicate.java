/*
 * Two-argument predicate: test calls test2 and passes only Exceptions to RU.error, so Errors still
 * reach the caller.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface ABiPredicate <T, E>  {
	public boolean test2(T value1, E value2);
	
	public default boolean test(T value1, E value2) {
		try {
			return test2(value1, value2);
		} catch (Exception e) {
			return RU.error(e);
		}
	}

}
