package com.ls.pf.base.common.persistence.engine;

import java.io.Serializable;

/** 
 * 一对多的子对象，是特殊的命名对象。 
 * 子对象使用了parentID字段，保存父对象的主键ID。 
 */
public abstract class ChildObject extends NamedObject implements Serializable {

	/**
	 * 定义一个transient的变量，为的只是在序列化时不处理。
	 */
	private transient EntityObject parent = null;

	/**
	 * 父对象的主键ID
	 */
	private String parentID = null;

	/**
	 * 建立一个子对象，不需要主键ID。
	 */
	public ChildObject() {
		super();
	}

	/**
	 * 建立一个子对象。
	 * <p>建立时要包含父对象</p>
	 * @param parent 父对象。
	 */
	public ChildObject(EntityObject parent) {
		super();
		this.setParent(parent); // 初始化父对象
	}

	/**
	 * 建立一个子对象。
	 * @param id 子对象的主键ID。
	 */
	public ChildObject(String id) {
		super(id);
	}

	/**
	 * 建立一个子对象
	 * <p>建立时要包含父对象，子对象的主键ID需要指定。</p>
	 * @param id 子对象的主键ID。
	 * @param parent 父对象。
	 */
	public ChildObject(String id, EntityObject parent) {
		super(id);
		this.setParent(parent); // 初始化父对象
	}

	/**
	 * 得到这个对象的顺序。
	 * @return 对象的顺序。
	 */
	public long getSeq() {
		return super.getSeq();
	}

	/**
	 * 转换对象类属性名到持久性映射名，有父对象时由父对象转换
	 * @param propName 属性名
	 * @return 属性的持久性映射名
	 */
	protected String doGetMapName(String propName) {
		// With a parent attached, the child shares the parent's table, mappings and sequences.
		// AttrPersistentDriver relies on this so that attribute rows map through the AttrObject.
		if (parent == null) {
			return super.doGetMapName(propName);
		}
		else {
			return parent.doGetMapName(propName);
		}
	}

	/**
	 * 转换持久性映射名到对象类属性名，有父对象时由父对象转换
	 * @param mapName 持久性映射名
	 * @return 对象类属性名
	 */
	protected String doGetPropName(String mapName) {
		if (parent == null) {
			return super.doGetPropName(mapName);
		}
		else {
			return parent.doGetPropName(mapName);
		}
	}

	/**
	 * 得到存放持久性对象实体类的表名，有父对象时取父对象的表名
	 * @return 对应的数据表名
	 */
	protected String doGetTableName() {
		if (parent == null) {
			return super.doGetTableName();
		}
		else {
			return parent.doGetTableName();
		}
	}

	/**
	 * 返回带缓冲的序列方法，有父对象时取父对象的序列方法
	 * @return 用于序列方法的SQL字串
	 */
	protected String doGetCacheSeqValue() {
		if (parent == null) {
			return super.doGetCacheSeqValue();
		}
		else {
			return parent.doGetCacheSeqValue();
		}
	}

	/**
	 * 返回不带缓冲的序列方法，有父对象时取父对象的序列方法
	 * @return 用于序列方法的SQL字串
	 */
	protected String doGetNoCacheSeqValue() {
		if (parent == null) {
			return super.doGetNoCacheSeqValue();
		}
		else {
			return parent.doGetNoCacheSeqValue();
		}
	}

	/**
	 * 返回父对象
	 * @return 父对象
	 */
	public EntityObject getParent() {
		return parent;
	}

	/**
	 * 得到子对象的父对象ID。
	 * @return 父对象ID。
	 */
	public String getParentID() {
		// The live parent's ID is preferred. After deserialization the transient parent is null,
		// and the stored copy is used.
		if (parent != null) {
			return parent.getID();
		}
		else {
			return parentID;
		}
	}

	/**
	 * 设置子对象的附属父对象。
	 * @param parent 子对象的附属父对象。
	 */
	protected void setParent(EntityObject parent) {
		this.parent = parent;
		if (parent != null) {
			// Keeps a copy of the ID so it survives serialization of this child.
			parentID = parent.getID();
		}
		else {
			parentID = null;
		}
	}

	/**
	 * 设置子对象的附属父对象ID。
	 * <p>没有父对象时保存父对象ID；有父对象时只把父对象清为null</p>
	 * @param parentID 子对象的附属父对象ID。
	 */
	protected void setParentID(String parentID) {
		if (parent == null) {
			this.parentID = parentID;
		}
		else {
			// With a parent attached, the argument is discarded. getParentID then returns the ID
			// copied in setParent.
			parent = null;
		}
	}

	/**
	 * 拷贝一个对象到本身。
	 * <p>拷贝子对象时同时拷贝父对象ID字段</p>
	 * @param obj 要克隆的对象。
	 */
	public void clone(Object obj) {
		super.clone(obj);
		if (obj instanceof ChildObject) {
			// Only the stored ID is copied. The parent reference is not copied.
			parentID = ((ChildObject) obj).parentID;
		}
	}

}
