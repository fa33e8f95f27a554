/*
 * Converts a JDBC value to a wanted type. Null or already matching values pass through. Integer
 * and Long are built from the BigDecimal of the trimmed text, so "12.9" gives 12. Any other type
 * is cast.
 */
package com.ls.pf.base.utils.tools;

import java.math.BigDecimal;

public class PropertyFieldUtils {

	/**
	 * 将值转换为指定类型。数据库返回的Integer、Long、BigDecimal或String可转换为Integer或Long，
	 * 小数部分被截去；其他类型须已是该类型。
	 */
	public static Object coverTo(Object value, Class type) {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == Integer.class) {
			return Integer.valueOf(new BigDecimal(value.toString().trim()).intValue());
		}
		if (type == Long.class) {
			return Long.valueOf(new BigDecimal(value.toString().trim()).longValue());
		}
		return type.cast(value);
	}
}
