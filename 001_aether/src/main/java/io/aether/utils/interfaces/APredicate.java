/*
 * Predicate whose test calls test2 and replaces any Throwable with RU.error's result; the two
 * shared stubs ignore their argument, so the generic accessors can cast one instance to any
 * element type.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.util.function.Predicate;

public interface APredicate <T> extends Predicate<T> {
	
	static APredicate<?> TRUE_STUB = v -> true;
	static APredicate<?> FALSE_STUB = v -> false;	
	
	/**
	 * Short-circuits: p is tested only when this predicate passes, and both go through test.
	 */
	public default APredicate<T> and(APredicate<T> p) {
		APredicate<T> self = this;
		return v -> self.test(v) && p.test(v);
	}
	

	boolean test2(T t);

	@Override
	default boolean test(T t) {
		try {
			return test2(t);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}
	
	static <T> APredicate<T> TRUE_STUB() {
		return RU.cast(TRUE_STUB);
	}
	
	static <T> APredicate<T> FALSE_STUB() {
		return RU.cast(FALSE_STUB);
	}

}
