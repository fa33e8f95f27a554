/*
 * Stores a kind string with each classified row and uses it on load to choose the class to build.
 * Kinds map to classes through an ObjectKindManage filled by setKindMap. On create, the kind comes
 * from the object's class or nearest registered superclass and is appended as the insert's last
 * column. On load, the row's kind column picks the class, and doHandleLoad moves the kind
 * attribute into the object's field.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassifiedPersistentDriver extends NestedPersistentDriver implements
		Serializable {
	
	private ObjectKindManage kindManager = new ObjectKindManage();
	
	public void setKindMap(Map kindMap) {
		Set<Map.Entry> entrySet = kindMap.entrySet();
		
		for(Map.Entry entry: entrySet){
			String objKind = (String) entry.getKey();
			// The runtime class of each value is registered, e.g. a value of type Foo registers
			// Foo under its key.
			Class objClass = entry.getValue().getClass();
			
			kindManager.registerClass(objKind, objClass);
		}
	}

	private Class getObjectClass(String objKind) {
		return kindManager.getObjectClass(objKind);
	}

	protected Class doGetObjectClass(Class objClass, ResultSet rs) throws ChainException {
		// The column name is resolved from the class, since no object exists yet at this point.
		String kindMapName = getMapName(objClass, "kind");
		
		try {
			// The row's kind column picks the class. If reading it fails, a ChainException is raised.
			return getObjectClass(rs.getString(kindMapName));
		} catch (SQLException e) {
			throw new ChainException(e);
		}
	}

	private String getObjKind(Class cls) {
		Class c = cls;
		String objKind = null;
		
		// Climbs the superclass chain until a registered kind is found, so an unregistered
		// subclass takes its nearest registered ancestor's kind; null if none is found up to
		// Object.
		do {
			objKind = kindManager.getObjectKind(c);
			
			if (objKind == null) {
				c = c.getSuperclass();
			}
		} while (objKind == null && c!=null);
		
		return objKind;
	}
	
	protected void doGetStamp(EntityObject obj, List<String> list)
			throws ChainException {
		super.doGetStamp(obj, list);
		list.add("kind");
	}
	
	protected String doGetCreateFieldSql(PersistentEngine engine,
			EntityObject obj) throws ChainException {
		if (obj instanceof ClassifiedObject) {
			StringBuffer sb = new StringBuffer();
			
			sb.append(super.doGetCreateFieldSql(engine, obj));
			sb.append(",");
			// The kind column, its "?" and its value are each appended last, so they line up
			// across field list, value list and params.
			sb.append(getMapName(obj, "kind"));
			
			return sb.toString();
		} else {
			return super.doGetCreateFieldSql(engine, obj);
		}
	}
	
	protected String doGetCreateValueSql(PersistentEngine engine,
			EntityObject obj) throws ChainException {
		if (obj instanceof ClassifiedObject) {
			StringBuffer sb = new StringBuffer();
			
			sb.append(super.doGetCreateValueSql(engine, obj));
			sb.append(",");
			sb.append("?");
			
			return sb.toString();
		} else {
			return super.doGetCreateValueSql(engine, obj);
		}
	}
	
	protected Object[] doGetCreateParams(PersistentEngine engine,
			EntityObject obj, boolean batch) throws ChainException {
		if (obj instanceof ClassifiedObject) {
			ClassifiedObject classifiedObj = (ClassifiedObject) obj;
			// Every insert binds the kind here: single and batch creates and the insert of updateEx.
			classifiedObj.setKind(getObjKind(obj.getClass()));
			
			Object[] params = super.doGetCreateParams(engine, obj, batch);
			
			Object[] result = new Object[params.length + 1];
			for (int i = 0; i < params.length; i++) {
				result[i] = params[i];
			}
			result[params.length] = classifiedObj.getKind();
			
			return result;
		} else {
			return super.doGetCreateParams(engine, obj, batch);
		}
	}

	public void handleCreate(PersistentEngine engine, EntityObject obj)
			throws ChainException {
		if (obj instanceof ClassifiedObject) {
			ClassifiedObject classifiedObj = (ClassifiedObject) obj;
			// Setting the kind before super lets the later create steps see it on the object.
			classifiedObj.setKind(getObjKind(obj.getClass()));
		}
		
		super.handleCreate(engine, obj);
	}
	
	protected void doHandleLoad(PersistentEngine engine, EntityObject obj)
			throws ChainException {
		super.doHandleLoad(engine, obj);
		
		if (obj instanceof ClassifiedObject) {
			ClassifiedObject classifiedObj = (ClassifiedObject) obj;
			
			classifiedObj.setKind(obj.getStrAttr("kind"));
			obj.removeAttr("kind");
		}
	}
}
