/*
 * Wraps an optional nested NamedObject, created on first use from getObjectClass, alongside the
 * state inherited from ClassifiedObject; clone decides where copied data goes.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public class IncludedObject extends ClassifiedObject implements Serializable {
	private NamedObject obj;
	public IncludedObject() {
		super();
	}

	public IncludedObject(IncludedObject parent) {
		super(parent);
	}

	public IncludedObject(String id) {
		super(id);
	}

	public IncludedObject(String id,IncludedObject parent) {
		super(id,parent);
	}

	public IncludedObject(long seq) {
		super(seq);
	}

	public IncludedObject(long seq,IncludedObject parent) {
		super(seq,parent);
	}
	/**
	 * Null means there is no nested object, so the driver adds no nested columns.
	 */
	protected Class getObjectClass()
	{
		return null;
	}
	/**
	 * Created lazily from getObjectClass with its no-arg constructor. A null class, which is the
	 * default, leaves this null; a class that cannot be created raises a ChainException.
	 */
	protected NamedObject getObject() {
		if (obj == null)
		{
			try {
				Class c = getObjectClass();
				if (c != null)
				{
					obj = ((NamedObject) c.newInstance());
				}
			} catch (Exception e) {
				throw new ChainException(e);
			}
		}
		return obj;
	}
	protected void setObject(NamedObject obj) {
		this.obj = obj;
	}
	/**
	 * From another IncludedObject, copies this object's own state and, when both have nested
	 * objects, the nested state too. Any other source goes into the nested object if there is one,
	 * else into this object.
	 */
	public void clone(Object object) {
		if (object instanceof IncludedObject) {
			super.clone(object);
			if (getObject()!=null && ((IncludedObject) object).getObject() != null)
			{
				getObject().clone(((IncludedObject) object).getObject());
			}
		}
		else if (getObject() != null)
		{
			getObject().clone(object);
		}
		else
		{
			super.clone(object);
		}
	}
}
