/*
 * Long comparison: compare calls compare2 and sends any Exception to RU.error, returning its
 * result.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface AComparatorLong {
	public int compare2(long t, long t1);
	
	public default int compare(long t, long t1) {
		try {
			return compare2(t, t1);
		} catch (Exception e) {
			return RU.error(e);
		}
	}

}
