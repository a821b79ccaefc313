/*
 * Boolean consumer: accept calls accept2 and passes any Throwable to RU.error, ignoring its
 * result.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AConsumerBoolean {
	
	public default void accept(boolean t) {
		try {
			accept2(t);
		} catch (Throwable e) {
			RU.error(e);
		}
	}
	public void accept2(boolean t);

}
