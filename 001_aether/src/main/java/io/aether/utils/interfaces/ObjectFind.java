package io.aether.utils.interfaces;

import io.aether.utils.CTypeI;
import io.aether.utils.RU;

/***
 * An interface that allows an object instance to enable finding of other objects owned or related to itself
 * 
 *
 */
public interface ObjectFind {
	
	/**
	 * Depth-first search that checks this object first, then its owners in array order; the first
	 * match wins, and null means none was found.
	 */
	default <T> T find(Class<T> type) {
		if(type.isInstance(this))
			return RU.cast(this);
		// A null from getOwners means no owners. Null elements are skipped, because instanceof and
		// isInstance are false for null.
		Object[] oo = getOwners();
		if(oo != null)
			for(Object o : oo) {				
				// Recursion walks owners of owners, so a cycle among owners would keep the
				// recursion from ending.
				if(o instanceof ObjectFind) {
					T r = ((ObjectFind) o).find(type);
					if(r != null)
						return r;
				}
				// Only reached when the owner is not an ObjectFind or its own search found
				// nothing.
				if(type.isInstance(o))
					return RU.cast(o);
			}
		
		return null;
	}
	
	/***
	 * Returns the owners searched by the find methods.
	 * @return owners, or null if there are none.
	 */
	default Object[] getOwners() {
		return null;
	}
	
	/**
	 * Same search order as find(Class), but it matches with CTypeI.isInstance instead.
	 */
	default <T> T find(CTypeI<T> type) {
		if(type.isInstance(this))
			return RU.cast(this);
		Object[] oo = getOwners();
		if(oo != null)
			for(Object o : oo) {				
				if(o instanceof ObjectFind) {
					T r = ((ObjectFind) o).find(type);
					if(r != null)
						return r;
				}
				if(type.isInstance(o))
					return RU.cast(o);
			}
		return null;
	}
}
