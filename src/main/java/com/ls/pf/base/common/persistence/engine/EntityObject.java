/*
 * Keeps an entity's id, a distribute value and one attribute map, and gives subclasses typed
 * getters and setters over that map. Public accessors for mapping names, table name and sequence
 * values hand off to abstract doGet* hooks. The create, load, delete and update handlers are
 * abstract, with no-op before and after hooks for subclasses. When isToUpperCase is true,
 * attribute access passes key and attribute names through ConvertUtil.getStringUpperCase first, so
 * reads and writes must agree on that setting.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.PropertyFieldUtils;
import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class EntityObject implements Serializable {
	private String id;
	private String disValue = "";
	/**
	 * Raw map behind every accessor; getAttrs returns this same instance, so a caller that changes
	 * it changes the entity.
	 */
	private Map attrDict = new HashMap();
	public EntityObject() {
		super();
	}

	public EntityObject(String id) {
		super();
		this.id = id;
	}
	public String getDistributeValue()
	{
		return  this.disValue;
	}
	public void setDistributeValue(String disValue)
	{
		this.disValue = disValue;
	}
	public Map getAttrs()
	{
		return this.attrDict;
	}
	protected String getID() {
		return id;
	}
	protected void setID(String id) {
		this.id = id;
	}
	protected abstract String doGetMapName(String attrName);

	protected abstract String doGetPropName(String attrName);

	protected abstract String doGetTableName();

	protected abstract String doGetCacheSeqValue();

	protected abstract String doGetNoCacheSeqValue();

	/**
	 * The default stores every attribute; setAttr(String, Object) silently drops values for any
	 * name an override rejects.
	 */
	protected boolean doIsStoredAttr(String attrName)
	{
		return true;
	}

	public String getMapName(String attrName)
	{
		return this.doGetMapName(attrName);
	}

	public String getPropName(String attrName)
	{
		return this.doGetPropName(attrName);
	}

	public String getTableName()
	{
		return this.doGetTableName();
	}

	public String getCacheSeqValue()
	{
		return this.doGetCacheSeqValue();
	}

	public String getNoCacheSeqValue()
	{
		return this.doGetNoCacheSeqValue();
	}

	protected abstract void handleCreate(PersistentEngine engine) throws ChainException;
	protected abstract boolean handleLoad(PersistentEngine engine) throws ChainException;
	protected abstract void handleDelete(PersistentEngine engine) throws ChainException;
	protected abstract void handleUpdate(PersistentEngine engine) throws ChainException;
	protected void afterHandleCreate(PersistentEngine engine) throws ChainException
	{
		return;
	}
	protected void afterHandleLoad(PersistentEngine engine) throws ChainException
	{
		return;
	}
	protected void afterHandleDelete(PersistentEngine engine) throws ChainException
	{
		return;
	}
	protected void afterHandleUpdate(PersistentEngine engine) throws ChainException
	{
		return;
	}
	protected void afterHandleUpdateEx(PersistentEngine engine) throws ChainException
	{
		return;
	}

	protected void beforeHandleCreate(PersistentEngine engine) throws ChainException
	{
		return;
	}
	protected void beforeHandleUpdate(PersistentEngine engine) throws ChainException
	{
		return;
	}
	protected void beforeHandleUpdateEx(PersistentEngine engine) throws ChainException
	{
		return;
	}
	protected void beforeHandleDelete(PersistentEngine engine) throws ChainException
	{
		return;
	}
	protected void beforeHandleLoad(PersistentEngine engine) throws ChainException
	{
		return;
	}
	/**
	 * Chooses whether names go through ConvertUtil.getStringUpperCase before each map access; an
	 * override returning false uses names exactly as given.
	 */
	protected boolean isToUpperCase()
	{
		return true;
	}

	protected Object getAttr(String keyName, String attrName)
	{
		if (isToUpperCase())
		{
			return getAttrMap(ConvertUtil.getStringUpperCase(keyName)).get(ConvertUtil.getStringUpperCase(attrName));
		}
		else
		{
			return getAttrMap(keyName).get(attrName);
		}
	}

	protected void setAttr(String keyName, String attrName, Object obj)
	{
		if (isToUpperCase())
		{
			getAttrMap(ConvertUtil.getStringUpperCase(keyName)).put(ConvertUtil.getStringUpperCase(attrName),obj);
		}
		else
		{
			getAttrMap(keyName).put(attrName, obj);
		}
	}

	/**
	 * Removes under the converted names when isToUpperCase is true, and in every case also under
	 * the names as given.
	 */
	protected void removeAttr(String keyName, String attrName)
	{
		if (isToUpperCase())
		{
			getAttrMap(ConvertUtil.getStringUpperCase(keyName)).remove(ConvertUtil.getStringUpperCase(attrName));
		}
		getAttrMap(keyName).remove(attrName);
	}

	protected boolean hasAttr(String keyName, String attrName)
	{
		if (isToUpperCase())
		{
			return getAttrMap(ConvertUtil.getStringUpperCase(keyName)).containsKey(ConvertUtil.getStringUpperCase(attrName));
		}
		else
		{
			return getAttrMap(keyName).containsKey(attrName);
		}
	}

	/**
	 * The key name is ignored here and every key maps to the one attrDict; subclasses may override
	 * this to keep separate maps.
	 */
	protected Map getAttrMap(String keyName)
	{
		return attrDict;
	}

	/**
	 * Identity by default, so the one-argument accessors below use the property name as both key
	 * name and attribute name.
	 */
	protected String doGetDefaultAttrName(String propName)
	{
		return propName;
	}

	protected Object getAttr(String propName)
	{
		return this.getAttr(propName,this.doGetDefaultAttrName(propName));
	}

	protected void setAttr(String propName, Object obj)
	{
		if (doIsStoredAttr(propName))
		{
			this.setAttr(propName,this.doGetDefaultAttrName(propName),obj);
		}
	}

	protected void removeAttr(String propName)
	{
		this.removeAttr(propName,this.doGetDefaultAttrName(propName));
	}

	protected boolean hasAttr(String propName)
	{
		return this.hasAttr(propName,this.doGetDefaultAttrName(propName));
	}

	/**
	 * Splits the stored string on commas, the reverse of setStrAttrs; a missing attribute casts to
	 * null and split then throws NullPointerException.
	 */
	protected String[] getStrAttrs(String attrName)
	{
		return ((String) this.getAttr(attrName)).split("\\,");
	}

	/**
	 * Joins values with commas, e.g. {"a","b"} becomes "a,b"; a null or empty array removes the
	 * attribute instead of storing an empty string.
	 */
	protected void setStrAttrs(String attrName, String[] attrValues) {
		if (attrValues != null && attrValues.length > 0) {
			String s = "";
			for (int i = 0; i < attrValues.length; i++) {
				if (i > 0)
					s += ",";
				s += attrValues[i];
			}
			setAttr(attrName, s);
		} else if (hasAttr(attrName))
			removeAttr(attrName);
	}

	protected String getStrAttr(String attrName) {
		return (String) getAttr(attrName);
	}

	/**
	 * Null removes the attribute rather than storing null, so hasAttr reports false afterwards.
	 */
	protected void setStrAttr(String attrName, String attrValue) {
		if (attrValue != null)
			setAttr(attrName, attrValue);
		else if (hasAttr(attrName))
			removeAttr(attrName);
	}

	/**
	 * Expects a Double as written by setNumAttr; any other stored type fails the cast with
	 * ClassCastException.
	 */
	protected double getNumAttr(String attrName) {
		Object o = getAttr(attrName);
		if (o == null) {
			return 0D;
		} else {
			return ((Double) o).doubleValue();
		}
	}

	protected void setNumAttr(String attrName, double attrValue) {
		setAttr(attrName, new Double(attrValue));
	}

	/**
	 * Unlike getNumAttr, this does not cast directly but hands the stored value to
	 * PropertyFieldUtils.coverTo to get an Integer.
	 */
	protected int getIntAttr(String attrName) {
		Object o = getAttr(attrName);
		if (o == null) {
			return 0;
		} else {
			return ((Integer)PropertyFieldUtils.coverTo(o,Integer.class));
		}
	}

	protected void setIntAttr(String attrName, int attrValue) {
		setAttr(attrName, new Integer(attrValue));
	}

	/**
	 * Accepts a BigDecimal, converted with longValue so any fraction is dropped (12.9 gives 12),
	 * or a Long; other types fail the cast.
	 */
	protected long getLongAttr(String attrName) {
		Object o = getAttr(attrName);
		if (o == null) {
			return 0L;
		} else {
			if (o instanceof BigDecimal)
			{
				return ((BigDecimal)o).longValue();
			}
			return ((Long) o).longValue();
		}
	}

	protected void setLongAttr(String attrName, long attrValue) {
		setAttr(attrName, new Long(attrValue));
	}

	/**
	 * True only for a stored string equal to T in any case; F, other strings and a missing value
	 * give false.
	 */
	protected boolean getBoolAttr(String attrName) {
		Object o = getAttr(attrName);
		if (o == null) {
			return false;
		} else {
			return "T".equalsIgnoreCase((String) o);
		}
	}

	protected void setBoolAttr(String attrName, boolean attrValue) {
		if (attrValue)
			setAttr(attrName, "T");
		else
			setAttr(attrName, "F");
	}

	protected Date getDateAttr(String attrName) {
		return (Date) getAttr(attrName);
	}

	protected void setDateAttr(String attrName, Date attrValue) {
		setAttr(attrName, attrValue);
	}
	/**
	 * Copies the id and all attribute entries from another EntityObject, or only the entries of a
	 * Map while keeping this id. The map is cleared first so stale keys do not survive, and the
	 * distribute value is left unchanged. Other argument types change nothing.
	 */
	public void clone(Object object){
	    if(object instanceof EntityObject){
	      id = ((EntityObject) object).id;
	      attrDict.clear();
	      attrDict.putAll(((EntityObject)object).attrDict);

	    }else if(object instanceof Map){
	      attrDict.clear();
	      attrDict.putAll((Map) object);

	    }
	  }
}
