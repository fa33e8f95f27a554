package com.ls.pf.base.common.persistence.engine;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RelationManager
{
  private static volatile RelationManager instance = null;
  /**
   * Static maps shared through the singleton. The constructor assigns them, so they exist only
   * after getInstance has run.
   */
  private static Map<Class, String> tableMap;
  private static Map<Class, String> classifyMap;

  private RelationManager()
  {
    // Lookups cache into the maps too, so every access goes through the map's lock.
    tableMap = Collections.synchronizedMap(new HashMap<Class, String>());
    classifyMap = Collections.synchronizedMap(new HashMap<Class, String>());
  }

  protected static RelationManager getInstance()
  {
    if (instance == null) {
      synchronized (RelationManager.class) {
        if (instance == null) {
          instance = new RelationManager();
        }
      }
    }
    return instance;
  }

  /**
   * Caches the inherited value under c, even when it is null. A superclass registration made after
   * c was first looked up is therefore not seen for c.
   */
  private String getAttr(Class c, Map<Class, String> map)
  {
    String attr = null;
    if (map.containsKey(c)) {
      attr = map.get(c);
    } else {
      // look the attribute up along the class hierarchy and cache the result
      Class objCls = c;
      while ((attr == null) && (objCls != null)) {
        attr = map.get(objCls);
        objCls = objCls.getSuperclass();
      }
      map.put(c, attr);
    }
    return attr;
  }

  /**
   * Reads the attribute through a public no-arg getter of the object's class, inherited ones
   * included. Names keep their case, so "relationID" calls getRelationID(). Any failure yields
   * null.
   */
  private String getAttr(EntityObject obj, Map<Class, String> map)
  {
    String attr = getAttr(obj.getClass(), map);
    if (attr == null) {
      return null;
    }

    Method m = null;
    try {
      String head = attr.substring(0, 1);
      if (head != null) {
        head = ConvertUtil.getStringUpperCase(head);
      }
      String methodName = "get" + head + attr.substring(1);
      m = obj.getClass().getMethod(methodName, new Class[0]);
    } catch (Exception e) {
      m = null;
    }

    if ((m == null) || (!Modifier.isPublic(m.getModifiers())))
      return null;
    try {
      return (String)m.invoke(obj, new Object[0]);
    } catch (Exception e) {
    }
    return null;
  }

  public String getTableAttr(EntityObject obj)
  {
    return getAttr(obj, tableMap);
  }

  public String getClassifyAttr(EntityObject obj)
  {
    return getAttr(obj, classifyMap);
  }

  public void registerTableAttr(Class c, String attrName)
  {
    tableMap.put(c, attrName);
  }

  public void registerClassifyAttr(Class c, String attrName)
  {
    classifyMap.put(c, attrName);
  }
}
