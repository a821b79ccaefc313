/*
 * Maps a long to a Flow of E: apply calls apply2, and any Throwable goes to RU.error, whose result
 * is returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;
import io.aether.utils.flow.Flow;

public interface AFunctionL2Stream <E> {
	public Flow<E> apply2(long l);
	
	public default Flow<E> apply(long l) {
		try {
			return apply2(l);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
