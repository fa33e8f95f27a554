/*
 * Extends ClassifiedPersistentDriver so an IncludedObject's nested NamedObject is stored in the
 * wrapper's own row. The nested id goes in the column mapped for "objectid", and each nested
 * attribute goes in the column mapped for "object" plus its name. Each SQL fragment method appends
 * to what the parent driver builds, and the matching params method appends values in the same
 * order. That order relies on keySet and values of the unchanged nested map iterating alike.
 * Timestamps and java.sql.Date values are bound as formatted strings inside to_timestamp or
 * to_date calls, and objects that are not IncludedObject fall straight through to the parent.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class IncludedPersistentDriver extends ClassifiedPersistentDriver{

	// Adds "objectid" and "object"+name for each nested attribute after the parent's entries; with
	// no nested object the list stays as the parent filled it.
	protected void doGetStamp(EntityObject obj,List<String> stampList) throws ChainException
	{
		super.doGetStamp(obj,stampList);
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			if ( includedObj.getObject()!=null)
			{
				stampList.add("objectid");
				Map attrs = includedObj.getObject().getAttrs();
				Object []nameList = attrs.keySet().toArray();
				for(int i=0;i<nameList.length;i++){
					stampList.add("object"+nameList[i]);
				}
			}
		}
	}

	// Field list for INSERT; here the objectid column always follows the parent's fields, even
	// when the nested id is null, unlike the update path.
	protected String doGetCreateFieldSql(PersistentEngine engine, EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			StringBuffer str = new StringBuffer();
			str.append(super.doGetCreateFieldSql(engine,obj));
			if (includedObj.getObject()!=null)
			{
				str.append(",");
				str.append(getMapName(obj,"objectid"));
				Map attrs = includedObj.getObject().getAttrs();
				Object []nameList = attrs.keySet().toArray();
				for(int i=0;i<nameList.length;i++){
					str.append(",");
					str.append(getMapName(obj,"object"+nameList[i]));
				}
			}
			return str.toString();
		}
		else
		{
			return super.doGetCreateFieldSql(engine,obj);
		}
	}

	protected String doGetCreateValueSql(PersistentEngine engine,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			StringBuffer str = new StringBuffer();
			str.append(super.doGetCreateValueSql(engine,obj));
			if (includedObj.getObject()!=null)
			{
				str.append(",");
				str.append("?");

				// Placeholder order follows values(), the same order doGetCreateFieldSql took from
				// keySet(), so each column meets its own value.
				Map attrs = includedObj.getObject().getAttrs();
				Object [] values = attrs.values().toArray();
				for(int i=0;i<values.length;i++){
					str.append(",");
					// The format masks match the patterns doGetCreateParams uses to turn these
					// values into strings.
					if (values[i] instanceof Timestamp ) //timestamp
					{
						str.append("to_timestamp(?,'YYYY-MM-DD HH24:MI:SS.FF')");
					}
					else if (values[i] instanceof java.sql.Date ) //date
					{
						str.append("to_date(?,'YYYY-MM-DD HH24:MI:SS')");
					}
					else
					{
						str.append("?");
					}
				}
			}
			return str.toString();
		}
		else
		{
			return super.doGetCreateValueSql(engine,obj);
		}
	}

	protected Object []doGetCreateParams(PersistentEngine engine,EntityObject obj, boolean batch) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			Object[] para = super.doGetCreateParams(engine,obj,batch);
			if ( includedObj.getObject()!=null)
			{
				Map attrs = includedObj.getObject().getAttrs();
				Object[] values = attrs.values().toArray();
				// One extra slot holds the nested id: with 3 parent params and 2 nested attributes
				// the result has 6 entries, [p0, p1, p2, nestedId, v0, v1].
				Object [] result = new Object[para.length+values.length+1];

				for(int i =0   ;i<para.length;i++)
				{
					result[i]=para[i];
				}
				result[para.length]=includedObj.getObject().getID();

				for(int i =0; i<values.length;i++)
				{
					if (values[i] instanceof Timestamp)
					{
						// The pattern with milliseconds pairs with the FF mask placed in the SQL
						// by doGetCreateValueSql.
						SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						result[i+para.length+1] = fm.format((Timestamp)values[i]);
					}
					else if (values[i] instanceof Date)
					{
						SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						result[i+para.length+1] = fm.format((Date)values[i]);
					}
					else
					{
						result[i+para.length+1]=values[i];
					}
				}

				return result;
			}
			// With no nested object no extra placeholders were added, so the parent's params are
			// returned unchanged.
			return para;
		}
		else
		{
			return super.doGetCreateParams(engine,obj,batch);
		}
	}

	// isFirst stays true until something is written, so a comma goes only between items. objectid
	// is included only when the nested id is non-null, matching doGetUpdateValueSql and
	// doGetUpdateParams.
	protected String doGetUpdateFieldSql(PersistentEngine engine,EntityObject obj) throws ChainException

	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			StringBuffer str = new StringBuffer();
			boolean isFirst=true;
			// The parent's columns are added only when the parent driver says the wrapper itself
			// needs updating.
			if (super.doRequireUpdate(engine,obj))
			{
				str.append(super.doGetUpdateFieldSql(engine,obj));
				isFirst=false;
			}
			if (includedObj.getObject()!=null)
			{
				if (includedObj.getObject().getID()!=null)
				{
					if (!isFirst)
					{
						str.append(",");
					}
					str.append(getMapName(obj,"objectid"));
					isFirst=false;
				}
				Map attrs = includedObj.getObject().getAttrs();
				Object[] nameList = attrs.keySet().toArray();
				for(int i=0;i<nameList.length;i++){
					if (!isFirst)
					{
						str.append(",");
					}
					isFirst=false;
					str.append(getMapName(obj,"object"+nameList[i]));
				}
			}
			return str.toString();
		}
		else
		{
			return super.doGetUpdateFieldSql(engine,obj);
		}
	}

	// Must produce one placeholder per column from doGetUpdateFieldSql, in the same order.
	// Function arguments use ';' so the list can be split on ','; getUpdateSql turns them back into ','.
	protected String doGetUpdateValueSql(PersistentEngine engine,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			StringBuffer str = new StringBuffer();
			boolean isFirst=true;
			if (super.doRequireUpdate(engine,obj))
			{
				str.append(super.doGetUpdateValueSql(engine,obj));
				isFirst=false;
			}
			if (includedObj.getObject()!=null)
			{
				if (includedObj.getObject().getID()!=null)
				{
					if (!isFirst) str.append(",");
					str.append("?");
					isFirst=false;
				}
				Map attrs = includedObj.getObject().getAttrs();
				Object[] values = attrs.values().toArray();
				for(int i=0;i<values.length;i++){
					if (!isFirst) str.append(",");
					isFirst=false;
					if (values[i] instanceof Timestamp ) //timestamp
					{
						str.append("to_timestamp(?;'YYYY-MM-DD HH24:MI:SS.FF')");
					}
					else if (values[i] instanceof java.sql.Date ) //date
					{
						str.append("to_date(?;'YYYY-MM-DD HH24:MI:SS')");
					}
					else
					{
						str.append("?");
					}
				}
			}
			return str.toString();
		}
		else
		{
			return super.doGetUpdateValueSql(engine,obj);
		}
	}

	protected Object []doGetUpdateParams(PersistentEngine engine,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			Object[] para = super.doGetUpdateParams(engine,obj);
			if ( includedObj.getObject()!=null)
			{
				// num is 1 only when the nested id is non-null, the same condition under which the
				// field and value SQL include objectid; e.g. 2 parent params, a null id and 3
				// attributes give 5 entries.
				int num=0;
				if (includedObj.getObject().getID()!=null) num = 1;
				Map attrs = includedObj.getObject().getAttrs();
				Object[] values = attrs.values().toArray();
				Object[] result = new Object[para.length+values.length+num];

				for(int i =0   ;i<para.length;i++)
				{
					result[i]=para[i];
				}
				if (num==1) result[para.length]=includedObj.getObject().getID();

				for(int i =0; i<values.length;i++)
				{
					// Same formatting as doGetCreateParams, so values fit the to_timestamp and
					// to_date masks placed by doGetUpdateValueSql.
					if (values[i] instanceof Timestamp)
					{
						SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						result[i+para.length+num] = fm.format((Timestamp)values[i]);
					}
					else if (values[i] instanceof Date)
					{
						SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						result[i+para.length+num] = fm.format((Date) values[i]);
					}
					else
					{
						result[i+para.length+num]=values[i];
					}
				}

				return result;
			}
			return para;
		}
		else
		{
			return super.doGetUpdateParams(engine,obj);
		}
	}
	// True when either the nested object or the wrapper needs an update by the parent driver's
	// rule, so a change only in nested attributes still triggers an update.
	protected boolean doRequireUpdate(PersistentEngine engine,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			if (includedObj.getObject()!=null)
			{
				return super.doRequireUpdate(engine,includedObj.getObject())||super.doRequireUpdate(engine,obj);
			}
		}
		return super.doRequireUpdate(engine,obj);
	}

	protected String getUpdateKeySql(PersistentEngine engine,EntityObject obj)	throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			String result = super.getUpdateKeySql(engine,obj);
			StringBuffer resultBuffer = new StringBuffer();
			// A blank parent key falls back to the objectid column, giving "<column>=? ", or an
			// empty string when there is no nested object; otherwise the parent's key is returned.
			if (result == null || result.trim().length() <= 0)
			{
				if (includedObj.getObject() != null)
				{
					resultBuffer.append(getMapName(obj,"objectid"));
					resultBuffer.append("=");
					resultBuffer.append("? ");
				}
				return resultBuffer.toString();
			}
			else
			{
				resultBuffer.append(result);
			}
		}
		return super.getUpdateKeySql(engine,obj);
	}

	protected Object[] getUpdateKeyParams(PersistentEngine engine,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			Object[] para = super.getUpdateKeyParams(engine,obj);
			// With no parent key params, the nested id becomes the single parameter for the "?"
			// from getUpdateKeySql; this path needs getObject() to be non-null.
			if (para == null || para.length ==0)
			{
				para = new Object[1];
				para[0]=includedObj.getObject().getID();
			}
			return para;
		}
		else
		{
			return super.getUpdateKeyParams(engine,obj);
		}
	}
	protected String getDeleteKeySql(PersistentEngine engine,EntityObject obj)
			throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			String result = super.getDeleteKeySql(engine,obj);
			StringBuffer resultBuffer = new StringBuffer();
			if (result == null || result.trim().length() <= 0)
			{
				if (includedObj.getObject() != null)
				{
					resultBuffer.append(getMapName(obj,"objectid"));
					resultBuffer.append("=");
					resultBuffer.append("? ");
				}
				return resultBuffer.toString();
			}
			else
			{
				resultBuffer.append(result);
			}
		}
		return super.getDeleteKeySql(engine,obj);
	}

	protected Object[] getDeleteKeyParams(PersistentEngine engine,EntityObject obj)
			throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			Object[] para = super.getDeleteKeyParams(engine,obj);
			// Falls back to the nested id only when a nested object exists; otherwise the parent's
			// null or empty array is returned.
			if (para == null || para.length ==0)
			{
				if ( includedObj.getObject()!=null)
				{
					para = new Object[1];
					para[0]=includedObj.getObject().getID();
				}
			}
			return para;
		}
		else
		{
			return super.getDeleteKeyParams(engine,obj);
		}
	}

	protected void doHandleLoad(PersistentEngine engine,EntityObject obj) throws ChainException
	{
		// Runs the parent load first, then moves the nested values out of the wrapper's attribute
		// map.
		super.doHandleLoad(engine,obj);
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			if (includedObj.getObject()!=null )
			{
				Map attrs = includedObj.getAttrs();
				// Iterates a snapshot of the keys, so removing entries inside the loop does not
				// disturb the iteration.
				Object []nameList = attrs.keySet().toArray();
				for(int i=0;i<nameList.length;i++)
				{
					String name = (String)nameList[i];
					// The prefix test is case-sensitive and expects uppercase keys. Each match is
					// moved to the nested object and removed from the wrapper, e.g. OBJECTNAME
					// becomes nested attribute NAME.
					if (name.startsWith("OBJECT"))
					{
						if (name.equalsIgnoreCase("objectid"))
						{
							includedObj.getObject().setID((String)attrs.get(name));
						}
						else if (name.equalsIgnoreCase("objectseq"))
						{
							// The stored value must be a Long because it is cast and unboxed; a
							// null value would throw NullPointerException.
							includedObj.getObject().setSeq((Long)attrs.get(name));
						}
						else
						{
							includedObj.getObject().setAttr(name.replaceFirst("OBJECT",""),attrs.get(name));
						}
						attrs.remove(name);
					}
				}
			}
		}
	}

}
