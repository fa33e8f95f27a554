/*
 * Gives a class's simple name, without package or enclosing class.
 */
package com.ls.pf.base.utils.tools;

public class ClassUtil {

	/**
	 * 取得不带包名的类名，如com.a.Order得到Order，嵌套类com.a.Shop$Order也得到Order
	 */
	public static String getClassName(Class objClass) {
		return objClass.getSimpleName();
	}
}
