/*
 * Holds the default connection alias as one shared string constant.
 */
package com.ls.pf.base.common.persistence.utils;

public interface DBConstant {

	/** 缺省连接别名，连接设置见persistence.properties */
	public static final String DEFAULT_CONNECTION_NAME = "default";
}
