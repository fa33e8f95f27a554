/*
 * Static helpers that register a persistence driver for a bean class and run SQL through a
 * short-lived PersistentEngine. The static block registers ChildObject's driver on first use of
 * the class, so tests calling these helpers have it in place.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.common.persistence.engine.register.PersistentDriverRegister;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

/**
 * Driver registration and table set-up shared by the tests. ChildObject's driver also serves the
 * rows of every attribute object.
 */
class TestSupport {

	static {
		register(new ChildPersistentDriver(), ChildObject.class, new SimpleAttrPersistentMap());
	}

	/**
	 * Sets the bean class name and the map before starting a one-driver register. It returns the
	 * same driver so callers can chain more set-up, such as setKindMap.
	 */
	static <T extends PersistentDriver> T register(T driver, Class beanClass, PersistentMap map) {
		driver.setBeanClassName(beanClass.getName());
		driver.setPersistentMap(map);
		new PersistentDriverRegister(Collections.<PersistentDriver>singletonList(driver)).start();
		return driver;
	}

	static void execute(String... sqls) {
		PersistentEngine engine = new PersistentEngine();
		try {
			for (String sql : sqls) {
				engine.execute(sql);
			}
		} finally {
			engine.close();
		}
	}

	/**
	 * Returns the first column of the first row, or null when the query yields no row; the engine
	 * is closed either way.
	 */
	static Object value(String sql, Object... params) throws SQLException {
		PersistentEngine engine = new PersistentEngine();
		try {
			ResultSet rs = engine.executeQuery(sql, params);
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			engine.close();
		}
	}
}
