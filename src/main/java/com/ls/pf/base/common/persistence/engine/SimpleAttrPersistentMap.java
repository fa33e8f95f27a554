/*
 * Maps each class to the table "indy_" plus its lowercased name from ClassUtil, and to a sequence
 * expression "seq_indy_" plus that name with ".nextval". Property and column names are kept
 * identical, and every property counts as stored.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.ClassUtil;

public class SimpleAttrPersistentMap
  implements PersistentMap
{
  protected String doGetClassName(Class objClass)
  {
    return ClassUtil.getClassName(objClass);
  }

  public String getTableName(Class objClass)
  {
    return "indy_" + doGetClassName(objClass).toLowerCase();
  }

  public String getMapName(Class objClass, String propName)
  {
    return propName;
  }

  public String getPropName(Class objClass, String mapName)
  {
    return mapName;
  }

  public String getCacheSeqValue(Class objClass)
  {
    // Unlike the table name, the class name is not lowercased here; the cached and non-cached
    // variants return the same expression.
    return "seq_indy_" + doGetClassName(objClass) + ".nextval";
  }

  public String getNoCacheSeqValue(Class objClass)
  {
    return "seq_indy_" + doGetClassName(objClass) + ".nextval";
  }

  public boolean isStoredAttr(Class objClass, String tableName, String propName)
  {
    return true;
  }
}
