package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** 
 * 属性对象，是特殊的对象实体
 */
public abstract class AttrObject extends EntityObject implements Serializable {

	private NamedObject object = null;

	/**
	 * 建立一个属性对象
	 */
	public AttrObject() {
		super();
	}

	/**
	 * 建立一个属性对象，这个属性对象依附于一个命名对象
	 * @param object 附属的基本对象
	 */
	public AttrObject(NamedObject object) {
		super();
		this.object = object;
		// Registers this attribute object with its owner so each refers to the other. A null owner
		// fails here with a NullPointerException.
		object.setAttr(this);
	}

	/**
	 * 返回附属的基本对象
	 * @return 附属的基本对象
	 */
	public NamedObject getObject() {
		return object;
	}

	/**
	 * 查询属性对象的主键ID
	 * 
	 * @return 有附属的基本对象时返回基本对象的ID，否则返回本身的ID
	 */
	public String getID() {
		// With an owner, attribute rows are keyed by the owner's ID. This object's own ID is used
		// only when it stands alone.
		if (object != null) {
			return object.getID();
		}
		else {
			return super.getID();
		}
	}

	/**
	 * 转换对象类属性名到持久性映射名
	 * <p>属性名映射到持久性对象实体类在数据库中对应的字段名映射名</p>
	 * @param propName 属性名
	 * @return 属性的持久性映射名
	 */
	protected String doGetMapName(String propName) {
		return PersistentManage.getInstance().getMapName(this.getClass(), propName);
	}

	/**
	 * 转换持久性映射名到对象类属性名
	 * <p>转换字段名映射名到数据库中对应的对象实体类属性名</p>
	 * @param mapName 持久性映射名
	 * @return 对象类属性名
	 */
	protected String doGetPropName(String mapName) {
		return PersistentManage.getInstance().getPropName(this.getClass(), mapName);
	}

	/**
	 * 得到存放持久性对象实体类的表名
	 * @return 对应的数据表名
	 */
	protected String doGetTableName() {
		return PersistentManage.getInstance().getTableName(this.getClass());
	}

	/**
	 * 返回不带缓冲的序列方法
	 * @return 用于序列方法的SQL字串
	 */
	protected String doGetNoCacheSeqValue() {
		return PersistentManage.getInstance().getNoCacheSeqValue(this.getClass());
	}

	/**
	 * 返回带缓冲的序列方法
	 * @return 用于序列方法的SQL字串
	 */
	protected String doGetCacheSeqValue() {
		return PersistentManage.getInstance().getCacheSeqValue(this.getClass());
	}

	/**
	 * 转换对象类属性名到持久性映射名
	 * <p>这个方法不使用持久性管理对象，直接返回属性名</p>
	 * @param propName 属性名
	 * @return 属性的持久性映射名
	 * @see #doGetMapName(java.lang.String)
	 */
	public String getMapName(String propName) {
		return propName;
	}

	/**
	 * 转换持久性映射名到对象类属性名
	 * <p>这个方法不使用持久性管理对象，直接返回映射名</p>
	 * @param mapName 持久性映射名
	 * @return 对象类属性名
	 * @see #doGetPropName(java.lang.String)
	 */
	public String getPropName(String mapName) {
		return mapName;
	}

	/**
	 * 为属性对象设置附属的基本对象
	 * <p>设置属性对象同时在基本对象中加入该属性表，
	 * 设置相同的基本对象不做动作，这样避免死循环</p>
	 * @param object 附属的基本对象
	 */
	protected void setObject(NamedObject object) {
		// 设置时不是同一个
		if ((this.object != null && !this.object.equals(object)) || (this.object == null && object != null)) {
			// Detaches the old owner first, so it stops pointing at this attribute object.
			if (this.object != null) {
				this.object.setAttr(null);
			}
			this.object = object;
			// 不是同一个基本对象时，设置属性对象与基本对象互相引用
			if (object != null && !this.equals(object.getAttr())) {
				object.setAttr(this);
			}
		}
	}

	/**
	 * 创建属性的处理方法，交给PersistentManage处理
	 * @param engine 持久性引擎对象
	 * @throws ChainException 创建时的出错信息
	 */
	protected void handleCreate(PersistentEngine engine) throws ChainException {
		PersistentManage.getInstance().handleCreate(engine, this);
	}

	/**
	 * 更新属性的处理方法，交给PersistentManage处理
	 * @param engine 持久性引擎对象
	 * @throws ChainException 更新时的出错信息
	 */
	protected void handleUpdate(PersistentEngine engine) throws ChainException {
		PersistentManage.getInstance().handleUpdate(engine, this);
	}

	/**
	 * 删除属性的处理方法，交给PersistentManage处理
	 * @param engine 持久性引擎对象
	 * @throws ChainException 删除时的出错信息
	 */
	protected void handleDelete(PersistentEngine engine) throws ChainException {
		PersistentManage.getInstance().handleDelete(engine, this);
	}

	/**
	 * 加载属性的处理方法，交给PersistentManage处理
	 * @param engine 持久性引擎对象
	 * @return PersistentManage的加载结果
	 * @throws ChainException 加载时的出错信息
	 */
	protected boolean handleLoad(PersistentEngine engine) throws ChainException {
		return PersistentManage.getInstance().handleLoad(engine, this);
	}


	/**
	 * 取出一个属性表，不存在时新建并放入
	 * @param keyName 要取出属性表的主健名
	 * @return 返回相应的属性表
	 */
	protected Map getAttrMap(String keyName) {
		// The superclass map is treated as holding a nested map under the same key. The nested map
		// is created on first use, and later calls return that same instance.
		Map attrMap = super.getAttrMap(keyName);
		Map _attrMap = (Map) attrMap.get(keyName);
		if (_attrMap == null) {
			_attrMap = new HashMap();
			attrMap.put(keyName, _attrMap);
		}
		return _attrMap;
	}

	/**
	 * 返回默认映射属性表的名称
	 * @param attrName 参数没有用
	 * @return 固定返回"value"
	 */
	protected String doGetDefaultAttrName(String attrName) {
		// The key "value" matches the "value" column that AttrPersistentDriver adds to the stamp
		// list.
		return "value";
	}

}
