/*
 * Immutable pair of attribute name and sort direction, defaulting to ascending. The direction is a
 * plain int and is not checked against SortDirection.
 */
package com.ls.pf.base.common.persistence.engine;

import java.io.Serializable;

public final class SortOption implements Serializable {

	private String attrName;
	private int direction;

	public SortOption(final String attrName) {
		this(attrName, SortDirection.ASCENDING);
	}

	public SortOption(final String attrName, final int direction) {
		this.attrName = attrName;
		this.direction = direction;
	}

	public String getAttributeName() {
		return attrName;
	}

	public int getDirection() {
		return direction;
	}

}
