package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Stores an IncludedObject's nested object in the same row: its id goes in the "objectid" column
 * and each attribute in "object" plus the attribute name.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class IncludedPersistentDriver extends ClassifiedPersistentDriver{

	// Adds objectid and one "object"-prefixed entry per nested attribute after the parent's
	// entries.
	protected void doGetStamp(EntityObject obj,List<String> stampList) throws ChainException
	{
		super.doGetStamp(obj,stampList);
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			if ( lobj.getObject()!=null)
			{
				stampList.add("objectid");
				Map attrs = lobj.getObject().getAttrs();
				Object []nameList = attrs.keySet().toArray();
				for(int i=0;i<nameList.length;i++){
					stampList.add("object"+nameList[i]);
				}
			}
		}
	}

	// The field list, doGetCreateValueSql and doGetCreateParams must line up: parent columns
	// first, then objectid, then the nested attributes. All three walk the same unmodified map, so
	// its iteration order agrees across the calls.
	protected String doGetCreateFieldSql(PersistentEngine cc, EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			StringBuffer str = new StringBuffer();
			str.append(super.doGetCreateFieldSql(cc,obj));
			if (lobj.getObject()!=null)
			{
				str.append(",");
				str.append(getMapName(obj,"objectid"));
				Map attrs = lobj.getObject().getAttrs();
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
			return super.doGetCreateFieldSql(cc,obj);
		}
	}

	// Timestamp and java.sql.Date placeholders are wrapped in conversion functions because
	// doGetCreateParams passes those values as formatted strings in the matching patterns.
	protected String doGetCreateValueSql(PersistentEngine cc,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			StringBuffer str = new StringBuffer();
			str.append(super.doGetCreateValueSql(cc,obj));
			if (lobj.getObject()!=null)
			{
				str.append(",");
				str.append("?");

				Map attrs = lobj.getObject().getAttrs();
				Object [] values = attrs.values().toArray();
				for(int i=0;i<values.length;i++){
					str.append(",");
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
			return super.doGetCreateValueSql(cc,obj);
		}
	}

	// Result length is parent params + attributes + 1. With 3 parent params and 2 attributes that
	// is 6: the nested id at index 3 and the attributes at 4 and 5.
	protected Object []doGetCreateParams(PersistentEngine cc,EntityObject obj, boolean useTag) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			Object[] para = super.doGetCreateParams(cc,obj,useTag);
			if ( lobj.getObject()!=null)
			{
				Map attrs = lobj.getObject().getAttrs();
				Object[] values = attrs.values().toArray();
				Object [] result = new Object[para.length+values.length+1];

				for(int i =0   ;i<para.length;i++)
				{
					result[i]=para[i];
				}
				result[para.length]=lobj.getObject().getID();

				for(int i =0; i<values.length;i++)
				{
					if (values[i] instanceof Timestamp)
					{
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
			return para;
		}
		else
		{
			return super.doGetCreateParams(cc,obj,useTag);
		}
	}

	// isDone stays true until something is written, so a comma goes only between items. objectid
	// is included only when the nested id is non-null, matching doGetUpdateValueSql and
	// doGetUpdateParams.
	protected String doGetUpdateFieldSql(PersistentEngine cc,EntityObject obj) throws ChainException

	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			StringBuffer str = new StringBuffer();
			boolean isDone=true;
			if (super.doRequireUpdate(cc,obj))
			{
				str.append(super.doGetUpdateFieldSql(cc,obj));
				isDone=false;
			}
			if (lobj.getObject()!=null)
			{
				if (lobj.getObject().getID()!=null)
				{
					if (!isDone)
					{
						str.append(",");
					}
					str.append(getMapName(obj,"objectid"));
					isDone=false;
				}
				Map attrs = lobj.getObject().getAttrs();
				Object[] nameList = attrs.keySet().toArray();
				for(int i=0;i<nameList.length;i++){
					if (!isDone)
					{
						str.append(",");
					}
					isDone=false;
					str.append(getMapName(obj,"object"+nameList[i]));
				}
			}
			return str.toString();
		}
		else
		{
			return super.doGetUpdateFieldSql(cc,obj);
		}
	}

	// Must produce one placeholder per column from doGetUpdateFieldSql, in the same order.
	// Function arguments use ';' so the list can be split on ','; getUpdateSql turns them back into ','.
	protected String doGetUpdateValueSql(PersistentEngine cc,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			StringBuffer str = new StringBuffer();
			boolean isDone=true;
			if (super.doRequireUpdate(cc,obj))
			{
				str.append(super.doGetUpdateValueSql(cc,obj));
				isDone=false;
			}
			if (lobj.getObject()!=null)
			{
				if (lobj.getObject().getID()!=null)
				{
					if (!isDone) str.append(",");
					str.append("?");
					isDone=false;
				}
				Map attrs = lobj.getObject().getAttrs();
				Object[] values = attrs.values().toArray();
				for(int i=0;i<values.length;i++){
					if (!isDone) str.append(",");
					isDone=false;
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
			return super.doGetUpdateValueSql(cc,obj);
		}
	}

	// num is 1 only when the nested id is set. With 2 parent params, an id and 3 attributes the
	// array has 6 slots, the id at index 2.
	protected Object []doGetUpdateParams(PersistentEngine cc,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			Object[] para = super.doGetUpdateParams(cc,obj);
			if ( lobj.getObject()!=null)
			{
				int num=0;
				if (lobj.getObject().getID()!=null) num = 1;
				Map attrs = lobj.getObject().getAttrs();
				Object[] values = attrs.values().toArray();
				Object[] result = new Object[para.length+values.length+num];

				for(int i =0   ;i<para.length;i++)
				{
					result[i]=para[i];
				}
				if (num==1) result[para.length]=lobj.getObject().getID();

				for(int i =0; i<values.length;i++)
				{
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
			return super.doGetUpdateParams(cc,obj);
		}
	}
	// An update is needed when either the nested object or this object needs one.
	protected boolean doRequireUpdate(PersistentEngine cc,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			if (lobj.getObject()!=null)
			{
				return super.doRequireUpdate(cc,lobj.getObject())||super.doRequireUpdate(cc,obj);
			}
		}
		return super.doRequireUpdate(cc,obj);
	}

	// When the parent gives no key clause, the row is keyed by the objectid column, and without a
	// nested object the result is "". A non-empty parent clause is returned unchanged.
	protected String getUpdateKeySql(PersistentEngine cc,EntityObject obj)	throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			String result = super.getUpdateKeySql(cc,obj);
			StringBuffer resultBuffer = new StringBuffer();
			if (result == null || result.trim().length() <= 0)
			{
				if (lobj.getObject() != null)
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
		return super.getUpdateKeySql(cc,obj);
	}

	// When the parent gives no key params, the nested id becomes the only key, so the nested
	// object must exist here.
	protected Object[] getUpdateKeyParams(PersistentEngine cc,EntityObject obj) throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			Object[] para = super.getUpdateKeyParams(cc,obj);
			if (para == null || para.length ==0)
			{
				para = new Object[1];
				para[0]=lobj.getObject().getID();
			}
			return para;
		}
		else
		{
			return super.getUpdateKeyParams(cc,obj);
		}
	}
	protected String getDeleteKeySql(PersistentEngine cc,EntityObject obj)
			throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			String result = super.getDeleteKeySql(cc,obj);
			StringBuffer resultBuffer = new StringBuffer();
			if (result == null || result.trim().length() <= 0)
			{
				if (lobj.getObject() != null)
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
		return super.getDeleteKeySql(cc,obj);
	}

	// When the parent gives no key params and there is no nested object, the parent's null or
	// empty array is returned.
	protected Object[] getDeleteKeyParams(PersistentEngine cc,EntityObject obj)
			throws ChainException
	{
		if (obj instanceof IncludedObject)
		{
			IncludedObject lobj = (IncludedObject)obj;
			Object[] para = super.getDeleteKeyParams(cc,obj);
			if (para == null || para.length ==0)
			{
				if ( lobj.getObject()!=null)
				{
					para = new Object[1];
					para[0]=lobj.getObject().getID();
				}
			}
			return para;
		}
		else
		{
			return super.getDeleteKeyParams(cc,obj);
		}
	}

	// After the normal load, columns starting with "OBJECT" are moved into the nested object:
	// OBJECTID becomes its id, OBJECTSEQ its seq (a Long), and for example OBJECTNAME becomes
	// NAME. The prefix match is case-sensitive, so it relies on upper-cased keys. The keys are
	// copied to an array first so removing entries inside the loop is allowed.
	protected void doHandleLoad(PersistentEngine cc,EntityObject obj) throws ChainException
	{
		super.doHandleLoad(cc,obj);
		if (obj instanceof IncludedObject)
		{
			IncludedObject includedObj = (IncludedObject)obj;
			if (includedObj.getObject()!=null )
			{
				Map resultset = includedObj.getAttrs();
				Object []nameList = resultset.keySet().toArray();
				for(int i=0;i<nameList.length;i++)
				{
					String name = (String)nameList[i];
					if (name.startsWith("OBJECT"))
					{
						if (name.equalsIgnoreCase("objectid"))
						{
							includedObj.getObject().setID((String)resultset.get(name));
						}
						else if (name.equalsIgnoreCase("objectseq"))
						{
							includedObj.getObject().setSeq((Long)resultset.get(name));
						}
						else
						{
							includedObj.getObject().setAttr(name.replaceFirst("OBJECT",""),resultset.get(name));
						}
						resultset.remove(name);
					}
				}
			}
		}
	}

}
