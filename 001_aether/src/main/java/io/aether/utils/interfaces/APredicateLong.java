/*
 * Long predicate: test calls test2 and hands any Exception to RU.error, returning its result.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface APredicateLong {
	public boolean test2(long t);
	
	public default boolean test(long t) {
		try {
			return test2(t);
		} catch (Exception e) {
			return RU.error(e);
		}
	}

}
