/*
 * Integer sort-order constants used as the direction in SortOption.
 */
package com.ls.pf.base.common.persistence.engine;

public interface SortDirection {

	public static final int ASCENDING = 0;
	public static final int DESCENDIGN = 1;
}
