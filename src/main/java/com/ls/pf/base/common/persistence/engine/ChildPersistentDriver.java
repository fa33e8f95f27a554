/*
 * Maps child entities onto their parent's table and builds the key SQL and bind parameters that
 * locate a child row by its name and its parent. Each key method checks three cases in the same
 * order. A known parent id is bound directly as a "?". Failing that, a parent object lends its own
 * key SQL as an IN subquery, or on create an insert driven by a query on the parent. Otherwise the
 * superclass handles it. An AttrObject parent is first unwrapped through getObject, and each SQL
 * method's params partner must emit values in the same placeholder order.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;

/**
 * Driver for ChildObject entities. Table name, sequences and column mapping are taken from the
 * parent entity when one is attached, and each child row also carries a parent-id column. Objects
 * that are not children fall through to NamedPersistentDriver unchanged.
 */
public class ChildPersistentDriver extends NamedPersistentDriver implements Serializable {

	@Override
	public String getCacheSeqValue(EntityObject obj) {
		// A child with a parent object has no table or sequence of its own. It uses the
		// parent's; without one it uses its own mapping.
		if (obj instanceof ChildObject && ((ChildObject) obj).getParent() != null) {
			return PersistentManage.getInstance().getCacheSeqValue(
					((ChildObject) obj).getParent());
		} else {
			return super.getCacheSeqValue(obj);
		}
	}
	
	@Override
	public String getNoCacheSeqValue(EntityObject obj) {
		if (obj instanceof ChildObject && ((ChildObject) obj).getParent() != null) {
			return PersistentManage.getInstance().getNoCacheSeqValue(
					((ChildObject) obj).getParent());
		} else {
			return super.getNoCacheSeqValue(obj);
		}
	}

	@Override
	public String getTableName(EntityObject obj) {
		if (obj instanceof ChildObject && ((ChildObject) obj).getParent() != null) {
			return PersistentManage.getInstance().getTableName(
					((ChildObject) obj).getParent());
		} else {
			return super.getTableName(obj);
		}
	}

	@Override
	public String getMapName(EntityObject obj, String propName) {
		if (obj instanceof ChildObject && ((ChildObject) obj).getParent() != null) {
			return PersistentManage.getInstance().getMapName(
					((ChildObject) obj).getParent(), propName);
		} else {
			return super.getMapName(obj, propName);
		}
	}

	@Override
	public String getPropName(EntityObject obj, String mapName) {
		if (obj instanceof ChildObject && ((ChildObject) obj).getParent() != null) {
			// This lookup takes the parent's class rather than the parent object; the fallback
			// likewise passes obj.getClass().
			return PersistentManage.getInstance().getPropName(
					((ChildObject) obj).getParent().getClass(), mapName);
		} else {
			return super.getPropName(obj.getClass(), mapName);
		}
	}

	@Override
	protected boolean doIsSelectCreateMode(PersistentEngine engine,	EntityObject obj) throws ChainException {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			EntityObject parentObj = childObj.getParent();
			
			// Select mode holds only when the parent id is unknown but a parent object exists;
			// doGetCreateValueSql and doGetCreateParams test the same two conditions, parent id
			// first, so all three agree on the mode.
			return (childObj.getParentID() == null && parentObj != null);
		} else {
			return super.doIsSelectCreateMode(engine, obj);
		}
	}

	@Override
	protected String doGetCreateFieldSql(PersistentEngine engine,
			EntityObject obj) throws ChainException {
		if (obj instanceof ChildObject) {
			
			StringBuffer sb = new StringBuffer();
			
			String fieldSql = super.doGetCreateFieldSql(engine, obj);
			// The comma is added only after a non-empty inherited field list, so a child with no
			// other columns yields just the parent-id column.
			if (fieldSql != null && fieldSql.length() > 0) {
				sb.append(fieldSql);
				sb.append(",");
			}
			
			// The parent-id column goes last, and both branches of doGetCreateValueSql put its
			// value last too.
			sb.append(getMapName(obj, "parentID"));
			
			return sb.toString();
		} else {
			return super.doGetCreateFieldSql(engine, obj);
		}
	}

	@Override
	protected String doGetCreateValueSql(PersistentEngine engine,
			EntityObject obj) throws ChainException {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			EntityObject parentObj = childObj.getParent();
			
			// Known parent id: the inherited placeholders plus one trailing "?" for the parent id,
			// which doGetCreateParams binds last.
			if (childObj.getParentID() != null) {
				
				StringBuffer sb = new StringBuffer();
				
				String valueSql = super.doGetCreateValueSql(engine, obj);
				if (valueSql != null && valueSql.length() > 0) {
					sb.append(valueSql);
					sb.append(",");
				}
				sb.append("?");
				
				return sb.toString();
			} else if (parentObj != null) {
				
				// An AttrObject parent is replaced by the object it wraps, so the key and id
				// column below belong to that object.
				if (parentObj instanceof AttrObject) {
					parentObj = ((AttrObject) parentObj).getObject();
				}
				
				StringBuffer sb = new StringBuffer();
				
				String valueSql = super.doGetCreateValueSql(engine, obj);
				if (valueSql != null && valueSql.length() > 0) {
					sb.append(valueSql);
					sb.append(",");
				}
				
				// The parent's id column stands in the field list where the parent-id placeholder
				// would be, so the inserted value is read from the parent row.
				sb.append(PersistentEngine.getMapName(parentObj, "id"));
				
				String fieldSql = sb.toString();
				
				String keySql = engine.getCreateKeySql(engine, parentObj);
				
				// The parent's create key condition and this field list go to engine.getSql, which
				// builds the query for the parent class.
				String sql = engine.getSql(parentObj.getClass(), keySql, null, fieldSql);
				
				return sql;
			}
		}
		// Reached for non-children and for a child with neither a parent id nor a parent object.
		return super.doGetCreateValueSql(engine, obj);
	}

	@Override
	protected Object[] doGetCreateParams(PersistentEngine engine,
			EntityObject obj, boolean batch) throws ChainException {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			EntityObject parentObj = childObj.getParent();
			
			if (childObj.getParentID() != null) {
				
				// The inherited params are copied and the parent id is put at the last index, e.g.
				// [a, b] becomes [a, b, parentID], matching the trailing "?".
				Object[] params = super.doGetCreateParams(engine, obj, batch);
				
				Object[] result = new Object[params.length + 1];
				for (int i = 0; i < params.length; i++) {
					result[i] = params[i];
				}
				result[params.length] = childObj.getParentID();
				
				return result;
			} else if (parentObj != null) {
				
				if (parentObj instanceof AttrObject) {
					parentObj = ((AttrObject) parentObj).getObject();
				}
				
				Object[] fieldParams = super.doGetCreateParams(engine, obj, batch);
				
				Object[] keyParams = engine.getCreateKeyParams(engine, parentObj);
				// Either part may be null; the other is then returned as is, and if both are null
				// the result is null.
				if (fieldParams == null) {
					return keyParams;
				}
				if (keyParams == null) {
					return fieldParams;
				}
				
				// Field params come before key params, e.g. two field values and one key value
				// give [f0, f1, k0].
				Object[] result = new Object[fieldParams.length + keyParams.length];
				for (int i = 0; i < fieldParams.length; i++) {
					result[i] = fieldParams[i];
				}
				for (int i = 0; i < keyParams.length; i++) {
					result[i + fieldParams.length] = keyParams[i];
				}
				return result;
			}
		}
		return super.doGetCreateParams(engine, obj, batch);
	}

	@Override
	protected Object[] getCreateKeyParams(PersistentEngine engine, EntityObject obj) {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			// Without a name the child has no key of its own and drops to the fallback below.
			if (childObj.getName() != null) {
				
				EntityObject parentObj = childObj.getParent();
				
				if (childObj.getParentID() != null) {
					Object[] result = new Object[2];
					result[0] = childObj.getName();
					result[1] = childObj.getParentID();
					return result;
				} else if (parentObj != null) {
					
					if (parentObj instanceof AttrObject) {
						parentObj = ((AttrObject) parentObj).getObject();
					}
					
					// The parent's update key params are used because getCreateKeySql reuses
					// getUpdateKeySql, whose subquery comes from the parent's update key SQL.
					Object[] params = engine.getUpdateKeyParams(engine, parentObj);
					
					// Name goes first, then the parent's key values, in the order of "name = ? and
					// parentid in (subquery)".
					Object[] result = new Object[params.length + 1];
					result[0] = childObj.getName();
					for (int i = 0; i < params.length; i++) {
						result[i + 1] = params[i];
					}
					
					return result;
				}
			}
		}
		// The fallback uses update key params, in step with getCreateKeySql, which also resolves
		// to the update key.
		return super.getUpdateKeyParams(engine, obj);
	}
	
	/**
	 * The create key binds the same parameters as the update key, so it takes the same SQL.
	 */
	@Override
	protected String getCreateKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
		return getUpdateKeySql(engine, obj);
	}

	@Override
	protected String getUpdateKeySql(PersistentEngine engine, EntityObject obj)	throws ChainException {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			if (childObj.getName() != null) {
				
				EntityObject parentObj = childObj.getParent();
				
				if (childObj.getParentID() != null) {
					
					StringBuffer sb = new StringBuffer();
					
					// Produces a condition such as "<name column> =  ?  and <parent-id column> =
					// ? ", bound as [name, parentID].
					sb.append(getMapName(obj, "name"));
					sb.append(" = ");
					sb.append(" ? ");
					sb.append(" and ");
					sb.append(getMapName(obj, "parentid"));
					sb.append(" = ");
					sb.append(" ? ");
					
					return sb.toString();
				} else if (parentObj != null) {
					
					if (parentObj instanceof AttrObject) {
						parentObj = ((AttrObject) parentObj).getObject();
					}
					
					StringBuffer sb = new StringBuffer();
					
					String sql = engine.getUpdateKeySql(engine, parentObj);
					// The parent's update key condition is wrapped by engine.getIDSql into an id
					// query on the parent class, so the child matches every parent id that
					// condition selects.
					sql = engine.getIDSql(parentObj.getClass(), sql, null);
					
					sb.append(getMapName(obj, "name"));
					sb.append(" = ");
					sb.append(" ? ");
					sb.append(" and ");
					sb.append(getMapName(obj, "parentid"));
					sb.append(" in ");
					sb.append("(");
					sb.append(sql);
					sb.append(" ) ");
					sql = sb.toString();
					
					return sql;
				}
			}
		}
		return super.getUpdateKeySql(engine, obj);
	}

	@Override
	protected Object[] getUpdateKeyParams(PersistentEngine engine, EntityObject obj) {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			if (childObj.getName() != null) {
				
				EntityObject parentObj = childObj.getParent();
				
				// Same branch order as getUpdateKeySql, so the bound values line up with its
				// placeholders.
				if (childObj.getParentID() != null) {
					Object[] result = new Object[2];
					result[0] = childObj.getName();
					result[1] = childObj.getParentID();
					return result;
				} else if (parentObj != null) {
					
					if (parentObj instanceof AttrObject) {
						parentObj = ((AttrObject) parentObj).getObject();
					}
					
					Object[] params = engine.getUpdateKeyParams(engine, parentObj);
					
					Object[] result = new Object[params.length + 1];
					result[0] = childObj.getName();
					for (int i = 0; i < params.length; i++) {
						result[i + 1] = params[i];
					}
					
					return result;
				}
			}
		}
		return super.getUpdateKeyParams(engine, obj);
	}
	
	@Override
	protected String getDeleteKeySql(PersistentEngine engine, EntityObject obj) {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			EntityObject parentObj = childObj.getParent();
			
			// Deletion keys on the parent only, without the name, so every child of that parent
			// matches. The conditions follow getDeleteKeyParams: a known parent id first, else the
			// parent object's own key.
			if (parentObj != null || childObj.getParentID() != null) {
				
				// A known parent id gives a single placeholder, bound by getDeleteKeyParams as
				// [parentID].
				if (childObj.getParentID() != null) {
					
					StringBuffer sb = new StringBuffer();
					
					sb.append(getMapName(obj, "parentid"));
					sb.append(" = ");
					sb.append(" ? ");
					
					return sb.toString();
				} else {
					
					if (parentObj instanceof AttrObject) {
						parentObj = ((AttrObject) parentObj).getObject();
					}
					
					StringBuffer sb = new StringBuffer();
					
					// The parent's delete key feeds the id subquery; getDeleteKeyParams returns
					// the parent's delete key params in the matching branch.
					String sql = engine.getDeleteKeySql(engine, parentObj);
					sql = engine.getIDSql(parentObj.getClass(), sql, null);
					
					sb.append(getMapName(obj, "parentid"));
					sb.append(" in ");
					sb.append("(");
					sb.append(sql);
					sb.append(" ) ");
					
					return sb.toString();
				}
			}
		}
		return super.getDeleteKeySql(engine, obj);
	}

	@Override
	protected Object[] getDeleteKeyParams(PersistentEngine engine, EntityObject obj) {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			EntityObject parentObj = childObj.getParent();
			
			if (childObj.getParentID() != null) {
				Object[] result = new Object[1];
				result[0] = childObj.getParentID();
				return result;
			} else if (parentObj != null) {
				
				if (parentObj instanceof AttrObject) {
					parentObj = ((AttrObject) parentObj).getObject();
				}
				
				// Every value here comes from the parent, since this branch's SQL holds only the
				// parent's key condition.
				return engine.getDeleteKeyParams(engine, parentObj);
			}
		}
		return super.getDeleteKeyParams(engine, obj);
	}

	@Override
	protected String getLoadKeySql(PersistentEngine engine, EntityObject obj) {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			if (childObj.getName() != null) {
				
				EntityObject parentObj = childObj.getParent();
				
				if (childObj.getParentID() != null) {
					
					StringBuffer sb = new StringBuffer();
					
					sb.append(getMapName(obj, "name"));
					sb.append(" = ");
					sb.append(" ? ");
					sb.append(" and ");
					sb.append(getMapName(obj, "parentid"));
					sb.append(" = ");
					sb.append(" ? ");
					
					return sb.toString();
				} else if (parentObj != null) {
					
					if (parentObj instanceof AttrObject) {
						parentObj = ((AttrObject) parentObj).getObject();
					}
					
					StringBuffer sb = new StringBuffer();
					
					String sql = engine.getLoadKeySql(engine, parentObj);
					// Same shape as getUpdateKeySql, but the subquery is built from the parent's
					// load key, which getLoadKeyParams mirrors.
					sql = engine.getIDSql(parentObj.getClass(), sql, null);
					
					sb.append(getMapName(obj, "name"));
					sb.append(" = ");
					sb.append(" ? ");
					sb.append(" and ");
					sb.append(getMapName(obj, "parentid"));
					sb.append(" in ");
					sb.append("(");
					sb.append(sql);
					sb.append(" ) ");
					sql = sb.toString();
					
					return sql;
				}
			}
		}
		return super.getLoadKeySql(engine, obj);
	}

	@Override
	protected Object[] getLoadKeyParams(PersistentEngine engine, EntityObject obj) {
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			if (childObj.getName() != null) {
				
				EntityObject parentObj = childObj.getParent();
				
				if (childObj.getParentID() != null) {
					Object[] result = new Object[2];
					result[0] = childObj.getName();
					result[1] = childObj.getParentID();
					return result;
				} else if (parentObj != null) {
					
					if (parentObj instanceof AttrObject) {
						parentObj = ((AttrObject) parentObj).getObject();
					}
					
					// The parent's load key values follow the name, e.g. a parent key of [p1]
					// gives [name, p1].
					Object[] params = engine.getLoadKeyParams(engine, parentObj);
					
					Object[] result = new Object[params.length + 1];
					result[0] = childObj.getName();
					for (int i = 0; i < params.length; i++) {
						result[i + 1] = params[i];
					}
					
					return result;
				}
			}
		}
		// Non-children, and children lacking a name or any parent, get the generic key params from
		// doGetKeyParams.
		return doGetKeyParams(engine, obj);
	}
	
	@Override
	protected void doHandleLoad(PersistentEngine engine, EntityObject obj)
			throws ChainException {
		// Super runs first so the row's columns are present as attributes; the parentid attribute
		// is then moved into the field and removed so it is not kept twice.
		super.doHandleLoad(engine, obj);
		
		if (obj instanceof ChildObject) {
			ChildObject childObj = (ChildObject) obj;
			
			childObj.setParentID(obj.getStrAttr("parentid"));
			obj.removeAttr("parentid");
		}
	}
}
