/*
 * Maps a long to a FlowLong: apply calls apply2, and any Throwable it throws goes to RU.error,
 * whose result is returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;
import io.aether.utils.flow.FlowLong;

public interface AFunctionL2StreamLong {
	public FlowLong apply2(long l);
	
	public default FlowLong apply(long l) {
		try {
			return apply2(l);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
