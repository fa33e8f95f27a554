/*
 * Abstract NamedObject whose title is kept in the string attribute named title. Each constructor
 * passes its id or sequence straight to the superclass.
 */
package com.ls.pf.base.common.persistence.engine;

import java.io.Serializable;

public abstract class TitleObject extends NamedObject implements Serializable {

	public TitleObject() {
		super();
	}

	public TitleObject(final String id) {
		super(id);
	}

	protected TitleObject(final long seq) {
		super(seq);
	}

    @Override
    public String getTitle() { return getStrAttr("title"); }
    @Override
    public void setTitle(String title) { setStrAttr("title", title); }
}
