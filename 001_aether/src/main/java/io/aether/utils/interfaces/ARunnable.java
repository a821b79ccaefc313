/*
 * Runnable whose run calls run2, which may throw; any Throwable goes to RU.error. EMPTY does
 * nothing.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface ARunnable extends Runnable {
	
	static final ARunnable EMPTY = () -> {
	};

	public default void run() {
		try {
			run2();
		} catch (Throwable e) {
			RU.error(e);
		}
	}
	
	public void run2() throws Throwable;

}
