/*
 * Comparator whose compare delegates to compare2; an Exception from it goes to RU.error, whose
 * result becomes the comparison value.
 */
package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.util.Comparator;

public interface AComparator <T> extends Comparator<T> {
	public int compare2(T t, T t1);
	
	@Override
	public default int compare(T t, T t1) {
		try {
			return compare2(t, t1);
		} catch (Exception e) {
			return RU.error(e);
		}
	}

}
