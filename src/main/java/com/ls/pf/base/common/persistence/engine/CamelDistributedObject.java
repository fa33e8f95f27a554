package com.ls.pf.base.common.persistence.engine;

/**
 * 提供实体类属性的CamelStyle模式支持
 */
public class CamelDistributedObject extends DistributedObject {

	/**
	 * 序列化版本号
	 */
	private static final long serialVersionUID = -638143023861968821L;

	/**
	 * 把属性名大写化，重载为不大写
	 * @return 返回 false
	 */
	protected boolean isToUpperCase() {
		// Returning false keeps property names in camel case instead of upper-casing them.
		return false;
	}

	/**
	 * 取表名
	 * @return 表名
	 */
	public String getTableName() {
		// A null or empty configured name falls back to the manager's mapping for this class. The
		// two sequence getters below follow the same rule.
		String tableName = super.getTableName();
		if (tableName == null || "".equalsIgnoreCase(tableName)) {
			tableName = PersistentManage.getInstance().getTableName(this.getClass());
		}
		return tableName;
	}

	/**
	 * 取带缓冲的序列码方法
	 * @return 序列码方法。
	 * @see #getSeq
	 */
	public String getCacheSeqValue() {
		String seqValue = super.getCacheSeqValue();
		if (seqValue == null || "".equalsIgnoreCase(seqValue)) {
			seqValue = PersistentManage.getInstance().getCacheSeqValue(this.getClass());
		}
		return seqValue;
	}

	/**
	 * 取不带缓冲的序列码方法。
	 * @return 序列码方法。
	 * @see #getSeq
	 */
	public String getNoCacheSeqValue() {
		String seqValue = super.getNoCacheSeqValue();
		if (seqValue == null || "".equalsIgnoreCase(seqValue)) {
			seqValue = PersistentManage.getInstance().getNoCacheSeqValue(this.getClass());
		}
		return seqValue;
	}

	/**
	 * 根据属性名取出对象属性，属性名会按规范化
	 * @param attrName 属性名，下划线模式。
	 * @return 属性对象。
	 * @see #setSpecAttr
	 */
	public Object getSpecAttr(String attrName) {
		// The name is converted before the lookup, so getSpecAttr and setSpecAttr reach the same
		// key as a camel-case getAttr or setAttr.
		return super.getAttr(ConvertUtil.convertUnderlineToCamelReg(attrName));
	}

	/**
	 * 设置对象属性，属性名会按规范化
	 * @param attrName 属性名，下划线模式。
	 * @param attrValue 属性对象。
	 * @see #getSpecAttr
	 */
	public void setSpecAttr(String attrName, Object attrValue) {
		super.setAttr(ConvertUtil.convertUnderlineToCamelReg(attrName), attrValue);
	}

}
