package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 属性表的持久性驱动实现类
 */
public class AttrPersistentDriver extends PersistentDriver implements Serializable {

	/**
	 * A concrete subclass of the abstract ChildObject. One is built per attribute map, so each map
	 * is stored as its own row under the owner's table and mappings.
	 */
	class SimpleChildObject extends ChildObject {

		public SimpleChildObject() {
			super();
		}

		public SimpleChildObject(EntityObject parent) {
			super(parent);
		}

		public SimpleChildObject(String id) {
			super(id);
		}

		public SimpleChildObject(String id, EntityObject parent) {
			super(id, parent);
		}

	}

	protected String doGetMapName(Class objClass, String propName) {
		// The parent ID is stored in the objectID column. The name is matched case-insensitively.
		if ("parentID".equalsIgnoreCase(propName)) {
			return super.doGetMapName(objClass, "objectID");
		}
		else {
			return super.doGetMapName(objClass, propName);
		}
	}

	/**
	 * 返回用于查询标志的属性数据列表
	 * <p>属性对象额外加入这些属性：
	 * <ul>
	 * <li>parentid</li>
	 * <li>id</li>
	 * <li>name</li>
	 * <li>seq</li>
	 * <li>value</li>
	 * </ul></P>
	 * @param obj 持久性对象
	 * @param list 返回需要的标志属性码列表
	 * @throws ChainException 出错信息
	 */
	protected void doGetStamp(EntityObject obj, List<String> list) throws ChainException {
		// Keeps the base stamp columns first and appends the attribute-row columns after them.
		super.doGetStamp(obj, list);
		if (obj instanceof AttrObject) {
			list.add("parentid");
			list.add("id");
			list.add("name");
			list.add("seq");
			list.add("value");
		}
	}

	/**
	 * 创建持久性对象实体类的处理方法
	 * <p>为每个属性对象的每个属性表建立一个子对象，一次创建全部子对象</p>
	 * @param engine 持久性引擎对象
	 * @param objs 要创建的持久性对象实体列表
	 * @throws ChainException 创建时的出错信息
	 * @see #handleCreate(PersistentEngine, EntityObject)
	 */
	public void handleCreate(PersistentEngine engine, EntityObject[] objs) throws ChainException {
		// Only AttrObject entries take part, and other entries are skipped. Keys and values come
		// from the same unmodified map, so they must iterate in the same order to pair each name
		// with its map.
		List list = new ArrayList();
		for (int j = 0; j < objs.length; j++) {
			if (objs[j] instanceof AttrObject) {
				Map attrs = objs[j].getAttrs();
				Object[] keys = attrs.keySet().toArray();
				Object[] _attrs = attrs.values().toArray();
				for (int i = 0; i < _attrs.length; i++) {
					ChildObject obj = new SimpleChildObject(objs[j]);
					obj.clone((Map) _attrs[i]);
					obj.setName((String) keys[i]);
					list.add(obj);
				}
			}
		}
		// The engine is not called when there is nothing to create.
		if (list.size() > 0) {
			ChildObject[] attrs = new ChildObject[list.size()];
			list.toArray(attrs);
			engine.createObject(attrs);
		}
	}

	/**
	 * 创建持久性对象实体类的处理方法
	 * <p>属性对象的每个属性表作为一个子对象创建</p>
	 *
	 * @param engine 持久性引擎对象
	 * @param obj 要创建持久性对象
	 * @throws ChainException 创建时的出错信息
	 */
	public void handleCreate(PersistentEngine engine, EntityObject obj) throws ChainException {
		// Issues one create per attribute map, not one batch. Entities that are not AttrObject
		// fall back to the base driver.
		if (obj instanceof AttrObject) {
			Map attrs = obj.getAttrs();
			Object[] keys = attrs.keySet().toArray();
			Object[] _attrs = attrs.values().toArray();
			for (int i = 0; i < _attrs.length; i++) {
				ChildObject _obj = new SimpleChildObject(obj);
				_obj.clone((Map) _attrs[i]);
				_obj.setName((String) keys[i]);
				engine.createObject(_obj);
			}
		}
		else {
			super.handleCreate(engine, obj);
		}
	}

	/**
	 * 更新持久性对象实体类的处理方法
	 * <p>为每个属性对象的每个属性表建立一个子对象，一次更新全部子对象</p>
	 *
	 * @param engine 持久性引擎对象
	 * @param objs 要更新的持久性对象列表
	 * @throws ChainException 更新时的出错信息
	 * @see #handleUpdate(PersistentEngine, EntityObject)
	 */
	public void handleUpdate(PersistentEngine engine, EntityObject[] objs) throws ChainException {
		// Unlike the single-object version, the batch version only updates and never inserts
		// missing rows.
		List list = new ArrayList();
		for (int j = 0; j < objs.length; j++) {
			if (objs[j] instanceof AttrObject) {
				Map attrs = objs[j].getAttrs();
				Object[] keys = attrs.keySet().toArray();
				Object[] _attrs = attrs.values().toArray();
				for (int i = 0; i < _attrs.length; i++) {
					ChildObject obj = new SimpleChildObject(objs[j]);
					obj.clone((Map) _attrs[i]);
					obj.setName((String) keys[i]);
					list.add(obj);
				}
			}
		}
		if (list.size() > 0) {
			ChildObject[] attrs = new ChildObject[list.size()];
			list.toArray(attrs);
			engine.updateObject(attrs);
		}
	}

	/**
	 * 更新持久性对象实体类的处理方法
	 * <p>每个属性表先尝试新建，数据库错误码为1062(已存在)时改为更新</p>
	 *
	 * @param engine 持久性引擎对象
	 * @param obj 要更新的持久性对象
	 * @throws ChainException 更新时的出错信息
	 * @see #handleDelete(PersistentEngine, EntityObject)
	 * @see #handleUpdate(PersistentEngine, EntityObject)
	 */
	public void handleUpdate(PersistentEngine engine, EntityObject obj) throws ChainException {
		if (obj instanceof AttrObject) {
			Map attrs = obj.getAttrs();
			Object[] keys = attrs.keySet().toArray();
			Object[] _attrs = attrs.values().toArray();
			for (int i = 0; i < _attrs.length; i++) {
				ChildObject _obj = new SimpleChildObject(obj);
				_obj.clone((Map) _attrs[i]);
				_obj.setName((String) keys[i]);
				// Tries an insert first. Error code 1062 (already exists) turns it into an update,
				// and any other code is rethrown.
				try {
					engine.createObject(_obj);
				}
				catch (ChainException e) {
					if (((SQLException) e.getChainSQLException().getCause()).getErrorCode() == 1062) {
						engine.updateObject(_obj);
					}
					else {
						throw e;
					}
				}
			}
		}
		else {
			super.handleUpdate(engine, obj);
		}
	}

	/**
	 * 删除持久性对象实体类的处理方法
	 * <p>将对象的持久性属性删除，但未删除对象本身，一次处理可以删除多个持久性对象实体的属性</p>
	 *
	 * @param engine 持久性引擎对象
	 * @param objs 要删除的持久性对象列表
	 * @throws ChainException 删除时的出错信息
	 * @see #handleDelete(PersistentEngine, EntityObject)
	 */
	public void handleDelete(PersistentEngine engine, EntityObject[] objs) throws ChainException {
		List list = new ArrayList();
		for (int j = 0; j < objs.length; j++) {
			if (objs[j] instanceof AttrObject) {
				// No name or values are copied, so the child carries only the parent's ID.
				ChildObject obj = new SimpleChildObject(objs[j]);
				list.add(obj);
			}
		}
		if (list.size() > 0) {
			ChildObject[] attrs = new ChildObject[list.size()];
			list.toArray(attrs);
			engine.deleteObject(attrs);
		}
	}

	/**
	 * 删除持久性对象实体类的处理方法
	 * <p>将对象的持久性属性删除，但未删除对象本身</p>
	 *
	 * @param engine 持久性引擎对象
	 * @param obj 要删除的持久性对象
	 * @throws ChainException 删除时的出错信息
	 */
	public void handleDelete(PersistentEngine engine, EntityObject obj) throws ChainException {
		if (obj instanceof AttrObject) {
			ChildObject _obj = new SimpleChildObject(obj);
			engine.deleteObject(_obj);
		}
		else {
			super.handleDelete(engine, obj);
		}
	}

	/**
	 * 返回用于数据操纵的SQL语句
	 * <p>这个方法根据提供的数据要求建立数据操纵语句，如对象属性和属性表</p>
	 * @param engine 持久性引擎对象
	 * @param obj 持久性对象实体类数据
	 * @param fieldSql 对字段名的数据操纵语句
	 * @return 完成数据操纵的SQL字串，一般是完整的SQL语句或SQL语句的后段
	 * @throws ChainException 创建时的出错信息
	 */
	protected String doGetSql(PersistentEngine engine, EntityObject obj, String fieldSql)
		throws ChainException {
		// Builds one sub-query per attribute map, each selecting the parent ID column. These are
		// joined with "intersect", so only parents that match every map are returned. For example,
		// maps color and size give "q1 intersect q2". fieldSql is ignored here, and an empty map
		// gives an empty string.
		if (obj instanceof AttrObject) {
			StringBuffer sqlBuf = new StringBuffer();
			Map attrs = obj.getAttrs();
			Object[] _attrs = attrs.values().toArray();
			Object keys[] = attrs.keySet().toArray();
			for (int i = 0; i < _attrs.length; i++) {
				if (i > 0) {
					sqlBuf.append("intersect ");
				}
				ChildObject _obj = new SimpleChildObject(obj);
				_obj.clone((Map) _attrs[i]);
				_obj.setName((String)keys[i]);
				sqlBuf.append(engine.getSql(_obj, this.getMapName(obj, "parentid")));
			}
			return sqlBuf.toString();
		}
		else {
			return super.doGetSql(engine, obj, fieldSql);
		}
	}

	/**
	 * 取出数据操纵SQL语句中的可变参数
	 * @param engine 持久性引擎对象
	 * @param obj 持久性对象实体类数据
	 * @return 数据操纵SQL语句中的可变参数
	 * @throws ChainException 出错信息
	 * @see #doGetSql(PersistentEngine, EntityObject, String)
	 */
	protected Object[] doGetParams(PersistentEngine engine, EntityObject obj) throws ChainException {
		// Walks the attribute maps in the same order as doGetSql, so the parameters line up with
		// the placeholders of each sub-query.
		if (obj instanceof AttrObject) {
			List list = new ArrayList();
			Map attrs = obj.getAttrs();
			Object[] _attrs = attrs.values().toArray();
			Object[] keys = attrs.keySet().toArray();
			for (int i = 0; i < _attrs.length; i++) {
				ChildObject _obj = new SimpleChildObject(obj);
				_obj.clone((Map) _attrs[i]);
				_obj.setName((String)keys[i]);
				Object[] _attrValues = engine.getParams(_obj);
				for (int j = 0; j < _attrValues.length; j++) {
					list.add(_attrValues[j]);
				}
			}
			return list.toArray();
		}
		else {
			return super.doGetParams(engine, obj);
		}
	}

	/**
	 * 处理加载持久性对象的内部方法
	 * <p>这种方法的参数与公共加载执行方法不同</p>
	 *
	 * @param engine 持久性引擎对象
	 * @param objClass 持久性对象实体类
	 * @param sql 用于查询的SQL语句
	 * @param params SQL语句中的参数数组
	 * @return 查询到的持久性对象实体类列表
	 * @throws ChainException 由于查询语句或查询方法不同而有所不同
	 */
	public EntityObject[] doHandleLoad(PersistentEngine engine, Class objClass, String sql, Object[] params) throws ChainException {
		// Groups rows by parent ID, one entity per distinct ID. For example, rows (p1, color) and
		// (p1, size) give one entity p1 with attribute maps color and size. The result order
		// follows the HashMap, not the query. An SQLException is raised as a ChainException.
		CachedRowSet rowSet = (CachedRowSet) engine.executeQuery(
			sql,
			params
			);
		Map map = new HashMap();
		EntityObject obj = null;

		try {
			String parentIDParam = this.getMapName(objClass, "parentid");
			String idParam = this.getMapName(objClass, "id");
			String nameParam = this.getMapName(objClass, "name");
			String seqParam = this.getMapName(objClass, "seq");

			for (; rowSet.next(); ) {
				String keyId = rowSet.getString(parentIDParam);
				obj = (EntityObject) map.get(keyId);
				if (obj == null) {
					// The concrete class is chosen from the first row seen for each parent.
					obj = doGetObject(doGetObjectClass(objClass, rowSet));
					obj.setID(keyId);
					map.put(keyId, obj);
				}

				ResultSetMetaData rsmd = rowSet.getMetaData();
				String key = rowSet.getString(nameParam);
				// JDBC column indexes start at 1. Null columns add nothing to the entity.
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					if (rowSet.getObject(i) != null) {
						String mapName = rsmd.getColumnName(i);
						// 跳过下列属性名：parentID,id(对象的主键),name,seq(排序码)
						if (mapName.equalsIgnoreCase(parentIDParam) ||
							mapName.equalsIgnoreCase(idParam) ||
							mapName.equalsIgnoreCase(nameParam) ||
							mapName.equalsIgnoreCase(seqParam)) {
						} else {
							obj.setAttr(key, getPropName(objClass, mapName), rowSet.getObject(i));
						}
					}
				}
			}
			EntityObject[] objs = new EntityObject[map.size()];
			Object[] values = map.values().toArray();
			for (int i = 0; i < objs.length; i++) {
				objs[i] = (EntityObject) values[i];
			}
			return objs;
		}
		catch (SQLException e) {
			throw new ChainException(e);
		}

	}

}
