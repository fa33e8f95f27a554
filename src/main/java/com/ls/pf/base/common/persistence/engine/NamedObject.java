/*
 * Entity whose mapping, storage choices, table and sequence names, and create, update, delete and
 * load handling are all passed to one PersistentManage instance shared by every NamedObject. It
 * also holds a seq number and an optional AttrObject companion, linked back to this object through
 * setObject.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;

public abstract class NamedObject extends EntityObject implements Serializable{
	private AttrObject attr = null;
	private long seq;
	private boolean isAlreadyGetAttr = false;
	public NamedObject() {
		super();
	}
	public NamedObject(String id) {
		super(id);
	}
	protected NamedObject(long seq)	{
		this.setSeq(seq);
	}
	protected Class getAttrClass()
	{
		return null;
	}
	/**
	 * Tries to create the companion from getAttrClass only once: the flag stays set after a null
	 * class or a swallowed construction failure, so later calls return null without retrying.
	 */
	protected AttrObject getAttr()
	{
		if (isAlreadyGetAttr)
		{
			return attr;
		}
		if (attr == null)
		{
			try {
				Class c = getAttrClass();
				if (c != null)
				{
					attr = ((AttrObject) c.newInstance());
					attr.setObject(this);
				}
			} catch (Exception e) {
			}
		}
		isAlreadyGetAttr = true;
		return attr;
	}
	protected String getName() {
		return this.getStrAttr("name");
	}
	protected void setName(String name) {
		this.setStrAttr("name", name);
	}
	protected String getTitle() {
		return this.getStrAttr("title");
	}
	protected void setTitle(String name) {
		this.setStrAttr("title", name);
	}
	protected long getSeq() {
		return seq;
	}
	protected void setSeq(long seq) {
		this.seq = seq;
	}
	/**
	 * Does nothing when the same or an equal companion is passed; otherwise unlinks the old one
	 * with setObject(null) before linking the new one to this object.
	 */
	protected void setAttr(AttrObject attr)
	{
		if ((this.attr != null && ! this.attr.equals(attr)) || (this.attr == null && attr!=null))
		{
			if (this.attr != null)
			{
				this.attr.setObject(null);
			}
			this.attr = attr;
			if (this.attr != null)
			{
				this.attr.setObject(this);
			}
		}
	}
	/**
	 * Fetched once at class initialisation and shared by all instances.
	 */
	private static PersistentManage manage = PersistentManage.getInstance();
	
	protected  String doGetMapName(String propName)
	{
		return manage.getMapName(this,propName);
	}

	protected String doGetPropName(String propName)
	{
		return manage.getPropName(this,propName);
	}


	protected  boolean doIsStoredAttr(String propName)
	{
		return manage.isStoredAttr(this,propName);
	}

	protected String doGetTableName()
	{
		return manage.getTableName(this);
	}

	protected String doGetCacheSeqValue()
	{
		return manage.getCacheSeqValue(this);
	}

	protected  String doGetNoCacheSeqValue()
	{
		return manage.getNoCacheSeqValue(this);
	}

	protected void handleCreate(PersistentEngine engine) throws ChainException
	{
		manage.handleCreate(engine, this);
	}

	protected void handleUpdate(PersistentEngine engine) throws ChainException
	{
		manage.handleUpdate(engine,this);
	}

	protected void handleDelete(PersistentEngine engine) throws ChainException
	{
		manage.handleDelete(engine,this);
	}

	protected boolean handleLoad(PersistentEngine engine) throws ChainException
	{
		return manage.handleLoad(engine,this);
	}
	//为了实现对象操纵，此clone方法应被重载
	public void clone(Object object)
	{
		super.clone(object);
		if(object instanceof NamedObject){
			// getAttr() makes sure this object's companion exists, but the source's attr field is
			// read directly, so a source that never built its companion contributes nothing.
			if(getAttr()!=null && ((NamedObject) object).attr!=null )
			{
				attr.clone( ((NamedObject)object).attr );
			}
			seq = ((NamedObject)object).seq;
		}
	}
}
