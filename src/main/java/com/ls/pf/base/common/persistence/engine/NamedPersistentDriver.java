/*
 * Extends the generic persistent driver so that named objects get extra handling: a GUID when no
 * ID is set, a numeric seq value, name-based keys and an optional attribute object stored
 * alongside each one. The create, update and delete handlers first delegate to the superclass for
 * the objects themselves. Around that, creates and updates write the attached attribute objects
 * afterwards through the engine, while deletes remove them beforehand. The protected doGet hooks
 * add the seq column, value and parameter to insert SQL, and the key hooks fall back from the
 * superclass key to seq and then to name. After an insert, doSetCreateParams reads the
 * database-produced seq back into the object, and loads with children fetch matching attribute
 * rows in one query and copy them onto the loaded objects.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.common.persistence.utils.DBParameter;
import com.ls.pf.base.utils.tools.GUID;
import com.ls.pf.base.utils.tools.exception.ChainException;
import com.ls.pf.base.utils.tools.exception.SystemException;
import com.ls.pf.base.utils.tools.exception.UserException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle Named Object
 * 
 */
public class NamedPersistentDriver extends PersistentDriver implements Serializable
{
  /**
   * 测试当前数据库类型是否为ORACLE
   * 
   * @param alias --数据库类型
   * @return 是否为ORACLE
   */

  private boolean isOracleDriverType(String alias)
  {
    return false;
  }

  /**
   * Walks from objClass up its superclass chain and returns the first parameter type of the first
   * declared method named setAttr, or null when no class in the chain declares one. A reflection
   * exception on one class is swallowed, so the search goes on with its superclass.
   */
  private Class getAttrClass(Class objClass)
  {
    do
    {
      try
      {
        Method[] m = objClass.getDeclaredMethods();
        for (int i = 0; i < m.length; i++)
          if ("setAttr".equals(m[i].getName()))
            return m[i].getParameterTypes()[0];
      }
      catch (Exception e)
      {
      }
      objClass = objClass.getSuperclass();
    }
    while (objClass != null);
    return null;
  }

  /**
   * Gates the insert-related seq branches below; the key hooks test getSeq directly instead.
   */
  private boolean hasSeqProp(Class objClass)
  {
    return hasProp(objClass, "getSeq");
  }

  /**
   * Objects with seq 0 and objects with an explicit seq add different stamp entries ("seq0" versus
   * "seq"). When an attribute object is attached, its own stamp is appended as well.
   */
  protected void doGetStamp(EntityObject obj, List<String> list) throws ChainException
  {
    super.doGetStamp(obj, list);
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      if (hasSeqProp(obj.getClass()))
      {
        if (namedObj.getSeq() == 0)
          list.add("seq0");
        else
          list.add("seq");
      }
      if (namedObj.getAttr() != null)
        list.add(PersistentManage.getInstance().getStamp(namedObj.getAttr()));
    }
  }

  protected String doGetCreateDeclareSql(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      // With seq still 0 on Oracle, the insert block declares a local variable seqval that the
      // parameter and value SQL below fill and read.
      if (hasSeqProp(obj.getClass()) && namedObj.getSeq() == 0L && isOracleDriverType(engine.getAlias()))
      {
        StringBuffer sb = new StringBuffer();

        sb.append(" seqval number; ");
        return sb.toString();
      }
    }
    return super.doGetCreateDeclareSql(engine, obj);
  }

  protected String doGetCreateParamSql(PersistentEngine engine, EntityObject obj, boolean batch) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      if (hasSeqProp(obj.getClass()) && namedObj.getSeq() == 0 && isOracleDriverType(engine.getAlias()))
      {
        StringBuffer sb = new StringBuffer();

        String sql = super.doGetCreateParamSql(engine, obj, batch);
        if (sql != null)
          sb.append(sql);

        // Appends "select <expression from getCacheSeqValue> into seqval from dual;" after the
        // superclass parameter SQL. For a non-batch create it also appends "?:=seqval;" so the
        // generated value is handed back through a parameter, the DBParameter built in
        // doGetCreateParams.
        sb.append(" select ");
        sb.append(getCacheSeqValue(obj));
        sb.append(" into ");
        sb.append(" seqval ");
        sb.append(" from ");
        sb.append(" dual ");
        sb.append("; ");

        if (!batch)
        {
          sb.append(" ?:=seqval;");
        }
        return sb.toString();
      }
    }
    return super.doGetCreateParamSql(engine, obj, batch);
  }

  protected String doGetCreateFieldSql(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    // Adds the mapped seq column to the insert column list, after the superclass columns; the
    // comma is added only when those columns are non-empty.
    if (obj instanceof NamedObject && hasSeqProp(obj.getClass()) && isOracleDriverType(engine.getAlias()))
    {
      StringBuffer sb = new StringBuffer();
      String idSql = super.doGetCreateFieldSql(engine, obj);
      if ((idSql != null) && (idSql.length() > 0))
      {
        sb.append(idSql);
        sb.append(",");
      }
      sb.append(getMapName(obj, "seq"));
      return sb.toString();
    }
    return super.doGetCreateFieldSql(engine, obj);
  }

  protected String doGetCreateValueSql(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      if (hasSeqProp(obj.getClass()) && isOracleDriverType(engine.getAlias()))
      {
        StringBuffer sb = new StringBuffer();
        String idSqlValue = super.doGetCreateValueSql(engine, obj);
        if ((idSqlValue != null) && (idSqlValue.length() > 0))
        {
          sb.append(idSqlValue);
          sb.append(",");
        }
        // A nonzero seq is bound as a parameter, matching the Long that doGetCreateParams appends
        // last.
        if (namedObj.getSeq() != 0)
          sb.append("?");
        else // seqval is the variable declared in the create block
          sb.append("seqval");
        return sb.toString();
      }
    }
    return super.doGetCreateValueSql(engine, obj);
  }

  protected Object[] doGetCreateParams(PersistentEngine engine, EntityObject obj, boolean batch) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      if (hasSeqProp(obj.getClass()) && !batch && isOracleDriverType(engine.getAlias()))
      {
        Object[] params = super.doGetCreateParams(engine, obj, batch);
        Object[] result = new Object[params.length + 1];

        // Example with three superclass params: seq 0 gives [DBParameter "seq", p0, p1, p2], with
        // the output parameter first; seq 42 gives [p0, p1, p2, 42L], so the value lines up with
        // the trailing '?' from doGetCreateValueSql.
        if (namedObj.getSeq() == 0)
        {
          result[0] = new DBParameter("seq", Types.INTEGER, Long.class);
          for (int i = 0; i < params.length; i++)
            result[i + 1] = params[i];
        }
        else
        {
          for (int i = 0; i < params.length; i++)
            result[i] = params[i];
          result[params.length] = new Long(namedObj.getSeq());
        }

        return result;
      }
    }
    return super.doGetCreateParams(engine, obj, batch);
  }

  protected void doSetCreateParams(PersistentEngine engine, EntityObject obj, Object[] params) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      String driverType ="mysql";
      NamedObject namedObj = (NamedObject) obj;
      if (hasSeqProp(obj.getClass()) && namedObj.getSeq() == 0 && params != null)
      {
        // Only runs when seq was 0 on entry. It copies the value of the first DBParameter named
        // "seq" into the object, leaving seq unchanged if that value is null.
        for (int i = 0; i < params.length; i++)
        {
          if (params[i] instanceof DBParameter)
          {
            DBParameter param = (DBParameter) params[i];
            if ("seq".equals(param.getName()))
            {
              if (param.parameter != null)
                namedObj.setSeq(((Long) param.parameter).longValue());
              break;
            }
          }
        }

        // Queries LAST_INSERT_ID() and stores the first column of each row as seq, replacing any
        // value the loop above set. An SQLException is wrapped in a ChainException.
        if ( (driverType != null) && "mysql".equals(driverType))
        {
          // for MySQL AUTO_INCREMENT
          StringBuffer sb = new StringBuffer();
          sb.append("select LAST_INSERT_ID()");
          ResultSet rs;
          try
          {
            rs = engine.executeQuery(sb.toString());
            if (rs != null)
            {
              while (rs.next())
                namedObj.setSeq(Long.parseLong(rs.getObject(1).toString()));
            }
          }
          catch (SQLException ex)
          {
            throw new ChainException(ex);
          }
        }
      }
    }
  }

  /**
   * Multi-object form. Every NamedObject without an ID gets a new GUID before the superclass
   * insert, so the inserted rows and their attribute objects carry that ID.
   */
  public void handleCreate(PersistentEngine engine, EntityObject[] objs) throws ChainException
  {
    // Generate GUID
    for (int i = 0; i < objs.length; i++)
    {
      if (objs[i] instanceof NamedObject)
      {
        NamedObject namedObj = (NamedObject) objs[i];
        if (namedObj.getID() == null)
          namedObj.setID(new GUID().toString());
      }
    }

    // Create object
    try
    {
      // A UserException whose SQL error code is 1062 (MySQL's duplicate key) becomes a
      // SystemException with key "01020101". Any other code is rethrown unchanged.
      super.handleCreate(engine, objs);
    }
    catch (UserException e)
    {
      if (((SQLException) e.getChainSQLException().getCause()).getErrorCode() == 1062)
        throw new SystemException(e, "01020101");
      else
        throw e;
    }

    // Create Attribute
    List list = new ArrayList();
    // Collects the non-null attribute objects and creates them in a single engine call, only after
    // all owners are inserted; the call is skipped when there are none.
    for (int i = 0; i < objs.length; i++)
    {
      if (objs[i] instanceof NamedObject)
      {
        NamedObject namedObj = (NamedObject) objs[i];

        if (namedObj.getAttr() != null)
          list.add(namedObj.getAttr());
      }
    }

    if (list.size() > 0)
    {
      AttrObject[] attrObjs = new AttrObject[list.size()];
      list.toArray(attrObjs);
      engine.createObject(attrObjs);
    }
  }

  /**
   * Single-object form. It also passes the name and title into the error for code 1062.
   */
  public void handleCreate(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    // Objects that are not NamedObject go straight to the superclass, with no GUID, no 1062
    // translation and no attribute handling.
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;

      // Generate GUID
      if (namedObj.getID() == null)
        namedObj.setID(new GUID().toString());

      // Create object
      try
      {
        super.handleCreate(engine, obj);
      }
      catch (UserException e)
      {
        if (((SQLException) e.getChainSQLException().getCause()).getErrorCode() == 1062)
          throw new SystemException(e, "01020101",
                                    new Object[]
                                    {namedObj.getName(), namedObj.getTitle()});
        else
          throw e;
      }

      // Create Attribute
      if (namedObj.getAttr() != null)
        engine.createObject(namedObj.getAttr());
    }
    else
      super.handleCreate(engine, obj);
  }

  /**
   * A named object counts as keyed if the superclass finds a key, or seq is nonzero, or name is
   * non-null.
   */
  protected boolean doHasKey(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      return super.doHasKey(engine, obj) || (namedObj.getSeq() != 0) ||
          namedObj.getName() != null;
    }
    else
      return super.doHasKey(engine, obj);
  }

  protected boolean doIsKey(PersistentEngine engine, EntityObject obj, String propName) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      // Name serves as the key only when there is no superclass key and seq is 0. Then only
      // "name", compared case-insensitively, is a key property, and the superclass is not asked.
      if (!super.doHasKey(engine, obj) && (namedObj.getSeq() == 0) &&
          (namedObj.getName() != null))
        return "name".equalsIgnoreCase(propName);
    }
    return super.doIsKey(engine, obj, propName);
  }

  protected String doGetKeySql(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      // The key is picked in priority order: superclass key SQL first, then "<seq column>=? ",
      // then "<name column>=? ", otherwise null. Example: no superclass key, seq 0 and name "a"
      // gives "<name column>=? ".
      String keySql = super.doGetKeySql(engine, obj);
      if (keySql == null)
      {
        if (namedObj.getSeq() != 0)
        {
          StringBuffer sb = new StringBuffer();
          sb.append(getMapName(obj, "seq"));
          sb.append("=");
          sb.append("? ");
          return sb.toString();
        }
        else if (namedObj.getName() != null)
        {
          StringBuffer sb = new StringBuffer();
          sb.append(getMapName(obj, "name"));
          sb.append("=");
          sb.append("? ");
          return sb.toString();
        }
        else
          return keySql;
      }
      else
        return keySql;
    }
    else
      return super.doGetKeySql(engine, obj);
  }

  protected Object[] doGetKeyParams(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      // Uses the same priority as doGetKeySql so each '?' is paired with its value: a Long for
      // seq, otherwise the name string. If neither is set, the superclass's null or empty array is
      // returned as it came.
      Object[] params = super.doGetKeyParams(engine, obj);
      if (params == null || params.length == 0)
      {
        if (namedObj.getSeq() != 0)
        {
          params = new Object[1];
          params[0] = new Long(namedObj.getSeq());
        }
        else if (namedObj.getName() != null)
        {
          params = new Object[1];
          params[0] = namedObj.getName();
        }
      }
      return params;
    }
    else
      return super.doGetKeyParams(engine, obj);
  }

  /**
   * Mirrors the multi-object create: the objects are updated first, mapping error code 1062 to key
   * "01020101", then all attached attribute objects are updated in one call.
   */
  public void handleUpdate(PersistentEngine engine, EntityObject[] objs) throws ChainException
  {
    // Store common object
    try
    {
      super.handleUpdate(engine, objs);
    }
    catch (UserException e)
    {
      if (((SQLException) e.getChainSQLException().getCause()).getErrorCode() == 1062)
        throw new SystemException(e, "01020101");
      else
        throw e;
    }

    //store Attribute
    List list = new ArrayList();
    for (int i = 0; i < objs.length; i++)
    {
      if (objs[i] instanceof NamedObject)
      {
        NamedObject namedObj = (NamedObject) objs[i];

        if (namedObj.getAttr() != null)
          list.add(namedObj.getAttr());
      }
    }

    if (list.size() > 0)
    {
      AttrObject[] attrObjs = new AttrObject[list.size()];
      list.toArray(attrObjs);
      engine.updateObject(attrObjs);
    }
  }

  /**
   * Single-object form. For named objects it passes name and title into the 1062 error and then
   * updates the attached attribute object.
   */
  public void handleUpdate(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;

      // Store common object
      try
      {
        super.handleUpdate(engine, obj);
      }
      catch (UserException e)
      {
        if (((SQLException) e.getCause()).getErrorCode() == 1062)
          throw new SystemException(e, "01020101",
                                    new Object[]
                                    {namedObj.getName(), namedObj.getTitle()});
        else
          throw e;
      }

      //store Attribute
      if (namedObj.getAttr() != null)
        engine.updateObject(namedObj.getAttr());
    }
    else
      super.handleUpdate(engine, obj);
  }

  /**
   * Attribute objects are deleted in one call before the superclass deletes the owning objects.
   */
  public void handleDelete(PersistentEngine engine, EntityObject[] objs) throws ChainException
  {
    //Delete Attribute first
    List list = new ArrayList();
    for (int i = 0; i < objs.length; i++)
    {
      if (objs[i] instanceof NamedObject)
      {
        NamedObject namedObj = (NamedObject) objs[i];

        if (namedObj.getAttr() != null)
          list.add(namedObj.getAttr());
      }
    }
    if (list.size() > 0)
    {
      AttrObject[] attrObjs = new AttrObject[list.size()];
      list.toArray(attrObjs);
      engine.deleteObject(attrObjs);
    }

    //Delete common Object
    super.handleDelete(engine, objs);
  }

  /**
   * Single-object form. The attribute object is removed first, then every object, named or not,
   * goes to the superclass delete.
   */
  public void handleDelete(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;

      //Delete Attribute first
      if (namedObj.getAttr() != null)
        engine.deleteObject(namedObj.getAttr());
    }
    // Delete common object
    super.handleDelete(engine, obj);
  }

  public EntityObject[] handleLoad(PersistentEngine engine,
                                   Class objClass, String filterSql, Object[] filterParams, SortOption[] options,
                                   boolean isLoadChild) throws ChainException
  {
    // Load common object first
    EntityObject[] objects = super.handleLoad(engine, objClass, filterSql, filterParams,
                                     options, isLoadChild);

    // Attributes are fetched only when children are requested and objClass is a NamedObject type.
    // The attribute class is the setAttr parameter type, and an abstract one is skipped.
    if (isLoadChild && NamedObject.class.isAssignableFrom(objClass))
    {
      Class attrClass = getAttrClass(objClass);
      if (attrClass != null && !Modifier.isAbstract(attrClass.getModifiers()))
      {
        String objIDParam = getMapName(objClass, "id");
        String attrIDParam = PersistentEngine.getMapName(attrClass, "parentid");

        //Get ObjectID condition
        String sql = getSql(engine, objClass, filterSql, null, objIDParam);
        sql = attrIDParam + " in (" + sql + ")";

        Object[] params = getParams(engine, objClass, filterParams);

        EntityObject[] attrs = engine.loadObject(attrClass, sql, params, null);

        // Indexes the loaded attributes by their ID. Each loaded object's own attribute object
        // then receives, through clone, the entry whose ID equals the object's ID, or null when
        // there is none.
        Map map = new HashMap();
        for (int i = 0; i < attrs.length; i++)
        {
          map.put(attrs[i].getID(), attrs[i]);
        }

        for (int i = 0; i < objects.length; i++)
        {
          NamedObject namedObj = (NamedObject) objects[i];
          namedObj.getAttr().clone(map.get(namedObj.getID()));
        }
      }
    }

    return objects;
  }

  /**
   * After the superclass fills the object, seq is moved from the generic attribute "seq" into the
   * seq field, and that attribute is removed so the value is held only in the field.
   */
  protected void doHandleLoad(PersistentEngine engine, EntityObject obj) throws ChainException
  {
    super.doHandleLoad(engine, obj);
    if (obj instanceof NamedObject)
    {
      NamedObject namedObj = (NamedObject) obj;
      namedObj.setSeq(obj.getLongAttr("seq"));
      obj.removeAttr("seq");
    }
  }

}
