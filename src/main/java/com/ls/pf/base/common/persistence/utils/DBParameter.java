/*
 * Describes one OUT parameter of a call: its SQL type is registered before execution, and the
 * value read back is converted to type and stored in parameter.
 */
package com.ls.pf.base.common.persistence.utils;

/**
 * 输出参数：语句执行后，parameter中为转换为type类型的输出值
 */
public class DBParameter {

	private String name;
	int sqlType;
	Class type;
	public Object parameter;

	public DBParameter(String name, int sqlType, Class type) {
		this.name = name;
		this.sqlType = sqlType;
		this.type = type;
	}

	public DBParameter(int sqlType, Class type) {
		this(null, sqlType, type);
	}

	public String getName() {
		return name;
	}
}
