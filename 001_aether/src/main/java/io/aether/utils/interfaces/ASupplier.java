/*
 * Supplier whose get calls get2, which may throw checked exceptions; any Exception goes to
 * RU.error, whose result is returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.util.function.Supplier;

public interface ASupplier <T> extends Supplier<T> {
	public T get2() throws Exception;
	
	@Override
	public default T get() {
		try {
			return get2();
		} catch (Exception e) {
			return RU.error(e);
		}
	}

}
