/*
 * Maps an object to a Flow of E: apply calls apply2, and any Throwable goes to RU.error, whose
 * result is returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;
import io.aether.utils.flow.Flow;

public interface AFunctionO2Stream <T, E> {
	public Flow<E> apply2(T t);
	
	public default Flow<E> apply(T t) {
		try {
			return apply2(t);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
