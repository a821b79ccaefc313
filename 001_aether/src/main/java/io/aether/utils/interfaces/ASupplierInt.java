/*
 * Int supplier: get calls get2, passing any Exception to RU.error and returning its result.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

public interface ASupplierInt {
	public int get2();
	
	public default int get() {
		try {
			return get2();
		} catch (Exception e) {
			return RU.error(e);
		}
	}

}
