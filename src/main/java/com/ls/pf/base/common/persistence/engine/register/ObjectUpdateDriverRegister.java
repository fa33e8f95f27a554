/*
 * Publishes per-class lists of update drivers into one static map shared by all instances. start
 * copies this instance's entries in, stop removes its keys, and getObjectUpdateDrivers reads by
 * class name, each under a lock on the shared map.
 */
package com.ls.pf.base.common.persistence.engine.register;

import com.ls.pf.base.common.persistence.engine.ObjectUpdateDriver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectUpdateDriverRegister {

	private Map<String, List<ObjectUpdateDriver>> objectUpdateMap = null;

	public ObjectUpdateDriverRegister(Map<String, List<ObjectUpdateDriver>> objectUpdateMap) {
		this.objectUpdateMap = objectUpdateMap;
	}

	public void start() {

		if (objectUpdateMap != null) {
			synchronized (mapList) {
				// A key already present is overwritten. stop later removes that key even if
				// another instance put it there.
				mapList.putAll(objectUpdateMap);
			}
		}
	}

	public void stop() {

		if (objectUpdateMap != null) {
			synchronized (mapList) {
				for (String key : objectUpdateMap.keySet()) {
					mapList.remove(key);
				}
			}
		}
	}

	private static ObjectUpdateDriver[] empty = new ObjectUpdateDriver[0];
	private static Map<String, List<ObjectUpdateDriver>> mapList = new HashMap<String, List<ObjectUpdateDriver>>();

	public static ObjectUpdateDriver[] getObjectUpdateDrivers(String objClassName) {

		List<ObjectUpdateDriver> list;
		synchronized (mapList) {
			list = mapList.get(objClassName);
		}

		if (list != null) {
			ObjectUpdateDriver[] result = new ObjectUpdateDriver[list.size()];
			// Each call copies the list into a new array, while the empty array for unknown names
			// is shared.
			return list.toArray(result);
		} else {
			return empty;
		}
	}

}
