/*
 * Int predicate: test calls test2 and hands any Exception to RU.error, returning its result.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface APredicateInt {
	public boolean test2(int t);
	
	public default boolean test(int t) {
		try {
			return test2(t);
		} catch (Exception e) {
			return RU.error(e);
		}
	}

}
