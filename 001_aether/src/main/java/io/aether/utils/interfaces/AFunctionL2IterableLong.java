/*
 * Maps a long to a fastutil LongIterable: apply calls apply2 and, on any Throwable, returns the
 * result of RU.error cast to LongIterable.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

import it.unimi.dsi.fastutil.longs.LongIterable;

public interface AFunctionL2IterableLong {
	public LongIterable apply2(long l);
	
	public default LongIterable apply(long l) {
		try {
			return apply2(l);
		} catch (Throwable e) {
			return (LongIterable) RU.error(e);
		}
	}

}
