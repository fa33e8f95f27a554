package com.ls.pf.base.common.persistence.engine;

/**
 * 采用CamelMap方式的分布式持久性对象的处理类
 */
public class CamelDistributedObjectMap extends SimpleObjectPersistentMap {

	/**
	 * 根据属性名，取字段名
	 * @param objClass 对象类名
	 * @param propName 属性名，驼峰模式。
	 * @return 字段名，下划线模式。
	 * @see #getPropName
	 */
	public String getMapName(Class objClass, String propName) {
		// objClass is ignored. The column name depends only on the property name, the same for
		// every class, and getPropName converts in the opposite direction.
		return ConvertUtil.convertCamelToUnderlineReg(propName);
	}

	/**
	 * 根据字段名，取属性名
	 * @param objClass 对象类名
	 * @param mapName 字段名，下划线模式。
	 * @return 属性名，驼峰模式。
	 * @see #getMapName
	 */
	public String getPropName(Class objClass, String mapName) {
		return ConvertUtil.convertUnderlineToCamelReg(mapName);
	}

}
