/*
 * Extends the classified driver for relation objects. Queries self-join each row to the row of the
 * same table whose id equals its relationID and expose that row's title as relationTitle. A delete
 * first sets relationID to null in rows that point at the rows being deleted. "relationTitle" maps
 * to itself as a column name and is added to the stamp.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;
import java.util.List;

public class RelationPersistentDriver extends ClassifiedPersistentDriver
implements Serializable
{
@Override
protected String doGetMapName(Class objClass, String propName)
{
  // Matched ignoring case and returned unchanged, since getSql produces it as a column alias of
  // that name.
  if ("relationTitle".equalsIgnoreCase(propName)) {
    return propName;
  }
  return super.doGetMapName(objClass, propName);
}

@Override
protected String doGetPropName(Class objClass, String mapName)
{
  if ("relationTitle".equalsIgnoreCase(mapName)) {
    return mapName;
  }
  return super.doGetPropName(objClass, mapName);
}

@Override
protected void doGetStamp(EntityObject obj, List<String> list) throws ChainException
{
  super.doGetStamp(obj, list);
  list.add("relationTitle");
}

@Override
public String getSql(PersistentEngine engine, Class objClass, String filterSql, SortOption[] options) throws ChainException
{
  String tableName = getTableName(objClass);
  String idParam = getMapName(objClass, "id");
  String relationIDParam = getMapName(objClass, "relationID");
  String objectTitleParam = getMapName(objClass, "title");
  StringBuffer sb = new StringBuffer();
  // The result has the shape "select a.*, b.<title> relationTitle from ( <inner query> ) a,<table>
  // b where a.<relationID>=b.<id>(+)". The Oracle "(+)" outer join keeps rows with no related
  // object, and their title is null.
  sb.append("select a.*,");
  sb.append(" b." + objectTitleParam + " relationTitle ");
  sb.append(" from ( ");
  sb.append(super.getSql(engine, objClass, filterSql, options));
  sb.append(" ) a,");
  sb.append(tableName);
  sb.append(" b ");
  sb.append(" where ");

  // outer join on the related object's id to pick up its title
  sb.append(" a.");
  sb.append(relationIDParam);
  sb.append("=");
  sb.append("b.");
  sb.append(idParam);
  sb.append("(+)");
  // The join does not keep the inline view's order, so the options sort the outer query too.
  if ((options != null) && (options.length > 0)) {
    sb.append(" order by ");
    for (int i = 0; i < options.length; i++) {
      if (i > 0) {
        sb.append(",");
      }
      // Each sort key is the attribute name as given, prefixed with alias a; DESCENDIGN appends "
      // desc", and any other direction leaves the default ascending order.
      sb.append("a." + options[i].getAttributeName());
      if (options[i].getDirection() == SortDirection.DESCENDIGN) {
        sb.append(" desc");
      }
    }
  }

  return sb.toString();
}

@Override
public void handleDelete(PersistentEngine engine, EntityObject obj) throws ChainException
{
  // Objects that are not RelationObject skip the update and go straight to the parent delete.
  if (obj instanceof RelationObject) {
    // clear references to the objects being deleted before removing them
    String idParam = getMapName(obj, "id");
    String relationIDParam = getMapName(obj, "relationid");
    StringBuffer sb = new StringBuffer();
    sb.append("update ");
    sb.append(getTableName(obj));
    sb.append(" set ");
    sb.append(relationIDParam);
    sb.append("=");
    sb.append("null ");
    sb.append("where ");
    sb.append("exists ");
    sb.append("(");
    sb.append("select ");
    sb.append(" 'x' ");
    sb.append(" from ");
    sb.append(" ( ");
    sb.append("select ");
    sb.append(idParam);
    sb.append(" from ");
    sb.append(getTableName(obj));
    sb.append(" where ");
    // The key SQL and its params select the ids of the rows matching this object's key. Every row
    // whose relation column equals one of those ids is set to null. This must run before
    // super.handleDelete, because afterwards those rows are gone and the subquery finds nothing.
    sb.append(doGetKeySql(engine, obj));
    sb.append(" ) ");
    sb.append(" b ");
    sb.append(" where ");
    sb.append(relationIDParam);
    sb.append("=");
    sb.append("b.");
    sb.append(idParam);
    sb.append(")");
    String sql = sb.toString();
    Object[] params = doGetKeyParams(engine, obj);
    engine.execute(sql, params);
  }
  super.handleDelete(engine, obj);
}

@Override
protected void doHandleLoad(PersistentEngine engine, EntityObject obj) throws ChainException
{
  super.doHandleLoad(engine, obj);
  if (obj instanceof RelationObject) {
    RelationObject relationObj = (RelationObject)obj;
    // The joined title arrives as the attribute "relationtitle"; it is moved into the field and
    // removed from the attributes, so only the field holds it.
    relationObj.setRelationTitle(obj.getStrAttr("relationtitle"));
    relationObj.removeAttr("relationtitle");
  }
}
}
