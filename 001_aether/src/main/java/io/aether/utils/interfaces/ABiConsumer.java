/*
 * Lets a BiConsumer body throw checked exceptions: implementations write accept2, and the
 * inherited accept catches any Throwable and passes it to RU.error.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.util.function.BiConsumer;

public interface ABiConsumer<T, U> extends BiConsumer<T, U> {
	/**
	 * Overrides BiConsumer.accept, with failures routed through RU.error.
	 */
	@Override
	public default void accept(T t, U u) {
		try {
			accept2(t, u);
		} catch (Throwable e) {
			RU.error(e);
		}
	}

	public void accept2(T t, U u) throws Throwable;
}
