/*
 * Maps an int to a FlowInt: apply calls apply2, and any Throwable it throws goes to RU.error,
 * whose result is returned.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;
import io.aether.utils.flow.FlowInt;

public interface AFunctionL2StreamInt {
	public FlowInt apply2(int l);
	
	public default FlowInt apply(int l) {
		try {
			return apply2(l);
		} catch (Throwable e) {
			return RU.error(e);
		}
	}

}
