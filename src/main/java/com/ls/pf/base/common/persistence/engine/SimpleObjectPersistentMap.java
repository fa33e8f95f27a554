/*
 * Builds database names from a class name: an indy_ table name, classname_prop map names, the
 * reverse mapping back to a property name, and a seq_indy_ nextval expression. Every attribute
 * counts as stored.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.ClassUtil;

public class SimpleObjectPersistentMap implements PersistentMap {
	
	protected String doGetClassName(Class objClass) {
		return ClassUtil.getClassName(objClass);
	}
	
	public String getTableName(final Class objClass) {
		return "indy_" + doGetClassName(objClass).toLowerCase();
	}
	
	public String getMapName(final Class objClass, final String propName) {
		return (doGetClassName(objClass) + "_" + propName).toLowerCase();
	}

	public String getPropName(final Class objClass, final String mapName) {
		// Lowercases the map name, then strips the first lowercased classname_ prefix; for class
		// User, USER_NAME gives name, and a name without that prefix comes back only lowercased.
		return mapName.toLowerCase().replaceFirst(doGetClassName(objClass).toLowerCase() + "\\_", "");
	}

    /**
     * Unlike the table name, the class name keeps its case here. Both sequence methods return the
     * same text, with a trailing space.
     */
    public String getCacheSeqValue(Class objClass) {
        return "seq_indy_" + doGetClassName(objClass) + ".nextval ";
    }

    public String getNoCacheSeqValue(Class objClass) {
        return "seq_indy_" + doGetClassName(objClass) + ".nextval ";
    }

    public boolean isStoredAttr(Class objClass, String tableName, String propName) {
        return true;
    }
}
