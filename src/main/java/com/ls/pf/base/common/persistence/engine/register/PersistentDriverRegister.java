/*
 * Adds each listed driver to the PersistentManage singleton on start and removes the same drivers
 * on stop. A null list makes both calls do nothing.
 */
package com.ls.pf.base.common.persistence.engine.register;

import com.ls.pf.base.common.persistence.engine.PersistentDriver;
import com.ls.pf.base.common.persistence.engine.PersistentManage;

import java.util.List;

public class PersistentDriverRegister {

	private List<PersistentDriver> list;

	public PersistentDriverRegister(List<PersistentDriver> list) {
		this.list = list;
	}

	public void start() {

		if (list == null) {
			return;
		}

		PersistentManage manage = PersistentManage.getInstance();

		for (PersistentDriver driver : list) {
			manage.addPersistentDriver(driver);
		}
	}

	public void stop() {

		if (list == null) {
			return;
		}

		PersistentManage manage = PersistentManage.getInstance();

		// Removes the same driver instances that start added, in list order.
		for (PersistentDriver driver : list) {
			manage.removePersistentDriver(driver);
		}
	}
}
