/*
 * Declares how an entity class maps to storage: its table name, property names to and from column
 * names, sequence value expressions, and whether a property is stored.
 */
package com.ls.pf.base.common.persistence.engine;

public abstract interface PersistentMap
{
  public abstract String getTableName(Class objClass);

  public abstract String getMapName(Class objClass, String propName);

  public abstract String getPropName(Class objClass, String mapName);

  public abstract String getCacheSeqValue(Class objClass);

  public abstract String getNoCacheSeqValue(Class objClass);

  public abstract boolean isStoredAttr(Class objClass, String tableName, String propName);
}
