/*
 * Adds tree columns to entity persistence for NestedObject instances: parentID when it is set, and
 * index, path and grantID when the class passes the matching hasProp check. Creates and updates
 * take one of two shapes: plain placeholders appended by the doGet* builders, or a select against
 * the parent row built by getCreateValueSql and getUpdateValueSql, so that derived columns come
 * from that row; doIsSelectCreateMode and doIsSelectUpdateMode test the same conditions. Within a
 * shape, the field, value and parameter builders must stay in step, because the i-th value pairs
 * with the i-th field and each ? takes the next parameter. Deletes widen to whole subtrees,
 * handleUpdate runs Oracle PL/SQL blocks to reorder siblings or rewrite paths, and doHandleLoad
 * moves loaded tree columns into typed properties.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.common.persistence.utils.DBParameter;
import com.ls.pf.base.utils.tools.exception.ChainException;
import com.ls.pf.base.utils.tools.exception.SystemException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * 具有树型结构的对象PersistentEngine
 *
 */

public class NestedPersistentDriver extends NamedPersistentDriver {

    /**
     * The three has*Prop helpers delegate to hasProp with a getter name, and their results decide
     * whether grantID, path and index take part in the stamp, create and update lists.
     */
    private boolean hasGrantIDProp(Class objClass) {
        return hasProp(objClass, "getGrantID"); //$NON-NLS-1$
    }

    private boolean hasPathProp(Class objClass) {
        return hasProp(objClass, "getPath"); //$NON-NLS-1$
    }

    private boolean hasIndexProp(Class objClass) {
        return hasProp(objClass, "getIndex"); //$NON-NLS-1$
    }

    /**
     * Appends the nested property names after the superclass entries, in the order parentID,
     * index, path, grantID. parentID is listed only when this object has one set, and the others
     * whenever the class has the getter. An object that is not a NestedObject gets only the
     * superclass list.
     */
    protected void doGetStamp(EntityObject obj, List<String> list)
            throws ChainException {
        super.doGetStamp(obj, list);
        if (!(obj instanceof NestedObject)) {
            return;
        }
        NestedObject nestedObj = (NestedObject) obj;
        if (nestedObj.getParentID() != null) {
            list.add("parentID");
        }
        if (hasIndexProp(obj.getClass())) {
            list.add("index");
        }
        if (hasPathProp(obj.getClass())) {
            list.add("path");
        }
        if (hasGrantIDProp(obj.getClass())) {
            list.add("grantID");
        }
    }

    /**
     * Column list for the plain create shape. When the class has a path and a parent is set, only
     * the superclass columns are returned, because getCreateFieldSql adds the tree columns in that
     * case. Otherwise it appends parentID if set, then index and path if the class has them;
     * grantID is never added here. The order must match doGetCreateValueSql and doGetCreateParams.
     */
    protected String doGetCreateFieldSql(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.doGetCreateFieldSql(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if (hasPathProp(obj.getClass()) && (nestedObj.getParentID() != null)) {
            return super.doGetCreateFieldSql(engine, obj);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(super.doGetCreateFieldSql(engine, obj));
        if (nestedObj.getParentID() != null) {
            sb.append(",");
            sb.append(getMapName(nestedObj, "parentID"));
        }
        if (hasIndexProp(obj.getClass())) {
            sb.append(",");
            sb.append(getMapName(obj, "index"));
        }
        if (hasPathProp(obj.getClass())) {
            sb.append(",");
            sb.append(getMapName(nestedObj, "path"));
        }
        return sb.toString();
    }

    /**
     * Column list for the select create shape, used only when the class has a path and a parent is
     * set; every other case falls through to the superclass. It appends parentID, grantID if
     * present, index if present, and path last, matching the select list of getCreateValueSql
     * column for column.
     */
    protected String getCreateFieldSql(PersistentEngine engine, EntityObject obj)
            throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.getCreateFieldSql(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if (!hasPathProp(obj.getClass()) || (nestedObj.getParentID() == null)) {
            return super.getCreateFieldSql(engine, obj);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(super.getCreateFieldSql(engine, obj));
        sb.append(",");
        sb.append(getMapName(obj, "parentID"));
        if (hasGrantIDProp(obj.getClass())) {
            sb.append(",");
            sb.append(getMapName(obj, "grantID"));
        }
        if (hasIndexProp(obj.getClass())) {
            sb.append(",");
            sb.append(getMapName(obj, "index"));
        }
        sb.append(",");
        sb.append(getMapName(nestedObj, "path"));
        return sb.toString();
    }

    /**
     * Value list paired with doGetCreateFieldSql: a ? for parentID, the text from
     * getNoCacheSeqValue for index, and a ? for path. The index value is inlined as SQL, so
     * doGetCreateParams adds no parameter for it.
     */
    protected String doGetCreateValueSql(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.doGetCreateValueSql(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if (hasPathProp(obj.getClass()) && (nestedObj.getParentID() != null)) {
            return super.doGetCreateValueSql(engine, obj);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(super.doGetCreateValueSql(engine, obj));
        if (nestedObj.getParentID() != null) {
            sb.append(",");
            sb.append("?");
        }
        if (hasIndexProp(obj.getClass())) {
            sb.append(",");
            sb.append(getNoCacheSeqValue(obj));
        }
        if (hasPathProp(obj.getClass())) {
            sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Turns the value list into a select against the parent row. Example: parent P is stored with
     * path "R/P" and the new ID is "N", so path||'/'||? yields "R/P/N". The placeholders after the
     * superclass ones are bound by getCreateParams in order: parentID for the plain ?, the ID for
     * the path suffix, and parentID again for the where clause. The superclass values land in a
     * select list, so they must be valid select expressions.
     */
    protected String getCreateValueSql(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.getCreateValueSql(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if (!hasPathProp(obj.getClass()) || (nestedObj.getParentID() == null)) {
            return super.getCreateValueSql(engine, obj);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(" select ");
        sb.append(super.getCreateValueSql(engine, obj));
        sb.append(",");
        sb.append("?");
        // The grantID column is filled from the parent row's parentID column, so it needs no
        // parameter.
        if (hasGrantIDProp(obj.getClass())) {
            sb.append(",");
            sb.append(getMapName(obj, "parentID"));
        }
        if (hasIndexProp(obj.getClass())) {
            sb.append(",");
            sb.append(getNoCacheSeqValue(obj));
        }
        sb.append(",");
        sb.append(getMapName(obj, "path"));
        sb.append("||'/'||?");
        sb.append(" from ");
        sb.append(getTableName(obj));
        sb.append(" where ");
        sb.append(getMapName(obj, "id"));
        sb.append(" = ");
        sb.append(" ? ");
        return sb.toString();
    }

    /**
     * Parameters for the plain create shape, appended after the superclass ones: parentID if set,
     * then the object's own ID for the path ?. A root's path is therefore just its ID; for
     * example, a root "R" with a path getter is stored with path "R". Nothing is added for index,
     * whose value is inlined SQL.
     */
    protected Object[] doGetCreateParams(PersistentEngine engine,
            EntityObject obj, boolean batch) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.doGetCreateParams(engine, obj, batch);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if (hasPathProp(obj.getClass()) && (nestedObj.getParentID() != null)) {
            return super.doGetCreateParams(engine, obj, batch);
        }
        Object[] o = super.doGetCreateParams(engine, obj, batch);
        List extendParam = new ArrayList();
        if (nestedObj.getParentID() != null) {
            extendParam.add(nestedObj.getParentID());
        }
        if (hasPathProp(obj.getClass())) {
            extendParam.add(nestedObj.getID());
        }
        // The superclass parameters go first so the tree values bind to the trailing placeholders.
        Object[] result = new Object[o.length + extendParam.size()];
        for (int i = 0; i < o.length; i++) {
            result[i] = o[i];
        }
        for (int i = 0; i < extendParam.size(); i++) {
            result[o.length + i] = extendParam.get(i);
        }
        return result;
    }

    /**
     * Parameters for the select create shape: the superclass ones, then parentID, ID and parentID.
     * These match the three placeholders that getCreateValueSql adds in that order: the parentID
     * column, the path suffix and the parent row lookup.
     */
    protected Object[] getCreateParams(PersistentEngine engine,
            EntityObject obj, boolean batch) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.getCreateParams(engine, obj, batch);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if (!hasPathProp(obj.getClass()) || (nestedObj.getParentID() == null)) {
            return super.getCreateParams(engine, obj, batch);
        }
        Object[] o = super.getCreateParams(engine, obj, batch);
        Object[] result = new Object[o.length + 3];
        for (int i = 0; i < o.length; i++) {
            result[i] = o[i];
        }
        result[o.length] = nestedObj.getParentID();
        result[o.length + 1] = nestedObj.getID();
        result[o.length + 2] = nestedObj.getParentID();
        return result;
    }

    /**
     * True exactly when getCreateFieldSql and getCreateValueSql build the select shape: the class
     * has a path and parentID is set. For a NestedObject the superclass answer is never consulted.
     */
    protected boolean doIsSelectCreateMode(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        if (obj instanceof NestedObject) {
            NestedObject nestedObj = (NestedObject) obj;
            return hasPathProp(obj.getClass())
                    && (nestedObj.getParentID() != null);
        } else {
            return super.doIsSelectCreateMode(engine, obj);
        }
    }

    /**
     * The select update shape applies when a parent is set and the class has grantID.
     * getUpdateValueSql checks the same condition, and doGetUpdateValueSql builds its values only
     * in the opposite case with a parent set.
     */
    protected boolean doIsSelectUpdateMode(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.doIsSelectUpdateMode(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        return (nestedObj.getParentID() != null) && hasGrantIDProp(obj.getClass());
    }

    /**
     * A set parent forces an update even when the superclass sees nothing to write, because the
     * parentID column must be written. The builders below call super.doRequireUpdate directly to
     * ask whether the superclass has columns of its own.
     */
    protected boolean doRequireUpdate(PersistentEngine engine, EntityObject obj)
            throws ChainException {
        if (obj instanceof NestedObject) {
            NestedObject nestedObj = (NestedObject) obj;
            if (nestedObj.getParentID() != null) {
                return true;
            }
        }
        return super.doRequireUpdate(engine, obj);
    }

    /**
     * Assignment columns for a NestedObject with a parent. The superclass columns come first, but
     * only if super.doRequireUpdate reports any; this.doRequireUpdate would always be true here.
     * Then come parentID, and grantID and index when the class has them. Both value builders below
     * emit their values in this order.
     */
    protected String doGetUpdateFieldSql(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.doGetUpdateFieldSql(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        StringBuffer sb = new StringBuffer();
        if (nestedObj.getParentID() != null) {
            if (super.doRequireUpdate(engine, obj)) {
                sb.append(super.doGetUpdateFieldSql(engine, obj));
                sb.append(",");
            }
            sb.append(getMapName(obj, "parentID"));
            if (hasGrantIDProp(obj.getClass())) {
                sb.append(",");
                sb.append(getMapName(obj, "grantID"));
            }
            if (hasIndexProp(obj.getClass())) {
                sb.append(",");
                sb.append(getMapName(obj, "index"));
            }
            return sb.toString();
        } else {
            return super.doGetUpdateFieldSql(engine, obj);
        }
    }

    /**
     * Plain update values, used when a parent is set and the class has no grantID: the superclass
     * values if any, a ? bound to the parentID that doGetUpdateParams appends last, and the
     * inlined index expression.
     */
    protected String doGetUpdateValueSql(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.doGetUpdateValueSql(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if ((nestedObj.getParentID() == null)
                || hasGrantIDProp(obj.getClass())) {
            return super.doGetUpdateValueSql(engine, obj);
        }
        StringBuffer sb = new StringBuffer();
        if (super.doRequireUpdate(engine, obj)) {
            sb.append(super.doGetUpdateValueSql(engine, obj));
            sb.append(",");
        }
        sb.append("?");
        if (hasIndexProp(obj.getClass())) {
            sb.append(",");
            sb.append(getNoCacheSeqValue(obj));
        }
        return sb.toString();
    }

    /**
     * Select update values, used when a parent is set and the class has grantID. The parentID
     * column takes the parent row's id, grantID takes that row's parentID column, and index takes
     * the sequence expression. The row is picked by where id = ?, bound to the trailing parentID
     * from doGetUpdateParams. The superclass values are fetched through doGetUpdateValueSql and
     * placed inside the select list.
     */
    protected String getUpdateValueSql(PersistentEngine engine, EntityObject obj)
            throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.getUpdateValueSql(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if ((nestedObj.getParentID() == null)
                || !hasGrantIDProp(obj.getClass())) {
            return super.getUpdateValueSql(engine, obj);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(" select ");
        if (super.doRequireUpdate(engine, obj)) {
            sb.append(super.doGetUpdateValueSql(engine, obj));
            sb.append(",");
        }
        sb.append(getMapName(obj, "id"));
        sb.append(",");
        sb.append(getMapName(obj, "parentID"));
        if (hasIndexProp(obj.getClass())) {
            sb.append(",");
            sb.append(getNoCacheSeqValue(obj));
        }
        sb.append(" from ");
        sb.append(getTableName(obj));
        sb.append(" where ");
        sb.append(getMapName(obj, "id"));
        sb.append(" = ");
        sb.append(" ? ");
        return sb.toString();

    }

    /**
     * Appends parentID as the final parameter whenever a parent is set; it serves the ? in
     * doGetUpdateValueSql or the parent lookup in getUpdateValueSql, whichever shape applies. A
     * null superclass result means there are no superclass parameters, so a one-element array is
     * returned.
     */
    protected Object[] doGetUpdateParams(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.doGetUpdateParams(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        if (nestedObj.getParentID() == null) {
            return super.doGetUpdateParams(engine, obj);
        }
        Object[] o = super.doGetUpdateParams(engine, obj);
        if (o == null) {
            return new Object[] { nestedObj.getParentID() };
        } else {
            Object[] result = new Object[o.length + 1];
            for (int i = 0; i < o.length; i++) {
                result[i] = o[i];
            }
            result[o.length] = nestedObj.getParentID();
            return result;
        }
    }

    /**
     * Widens the superclass key condition to whole subtrees. With a path column, it matches every
     * row whose path contains the ID of a key row, so a key row with path "A/B" also selects
     * "A/B/C" and "A/B/C/D". Without one, the key rows and their descendants are found through
     * parent links. Either form embeds the superclass condition once, which is why
     * getDeleteKeyParams passes its parameters through unchanged.
     */
    protected String getDeleteKeySql(PersistentEngine engine, EntityObject obj)
            throws ChainException {
        if (!(obj instanceof NestedObject)) {
            return super.getDeleteKeySql(engine, obj);
        }
        NestedObject nestedObj = (NestedObject) obj;
        StringBuffer sb = new StringBuffer();
        if (hasPathProp(obj.getClass())) {
            sb.append("exists ");
            sb.append("(");
            sb.append("select ");
            sb.append(" 'x' ");
            sb.append(" from ");
            sb.append(" ( ");
            sb.append("select ");
            sb.append(getMapName(nestedObj, "id"));
            sb.append(" from ");
            sb.append(getTableName(obj));
            sb.append(" where ");
            sb.append(super.getDeleteKeySql(engine, obj));
            sb.append(" ) ");
            // The key rows are wrapped as b, so b.id refers to a key row while the unqualified
            // path belongs to the row being tested.
            sb.append(" b ");
            sb.append(" where ");
            sb.append(getMapName(nestedObj, "path"));
            sb.append(" like ");
            sb.append("'%'");
            sb.append("||");
            sb.append("b.");
            sb.append(getMapName(nestedObj, "id"));
            sb.append("||");
            sb.append("'%'");
            sb.append(" ) ");
        } else {
            // Without paths, Oracle's start with / connect by follows the parent links down from
            // the key rows to their descendants.
            sb.append(getMapName(nestedObj, "id"));
            sb.append(" in ");
            sb.append(" ( ");
            sb.append("select ");
            sb.append(getMapName(nestedObj, "id"));
            sb.append(" from ");
            sb.append(getTableName(obj));
            sb.append(" start with ");
            sb.append(super.getDeleteKeySql(engine, obj));
            sb.append(" connect by ");
            sb.append(getMapName(nestedObj, "parentid"));
            sb.append(" = ");
            sb.append(" prior ");
            sb.append(getMapName(nestedObj, "id"));
            sb.append(" ) ");
        }
        return sb.toString();
    }

    /**
     * The parameter list needs no additions, since getDeleteKeySql adds no placeholders of its
     * own.
     */
    protected Object[] getDeleteKeyParams(PersistentEngine engine,
            EntityObject obj) throws ChainException {
        return super.getDeleteKeyParams(engine, obj);
    }

    /**
     * Runs tree maintenance before the superclass update, in one of two branches. A set targetID
     * reorders siblings, but only for classes with index. Otherwise, a set parentID on a class
     * with path triggers a cycle check and then a path rewrite. The superclass handleUpdate runs
     * afterwards in every case.
     */
    public void handleUpdate(PersistentEngine engine, EntityObject obj)
            throws ChainException {
        if (obj instanceof NestedObject) {
            NestedObject nestedObj = (NestedObject) obj;
            if (nestedObj.getTargetID() != null) {
                if (hasIndexProp(obj.getClass())) {
                    // 调整顺序
                    String idParam = getMapName(nestedObj, "id");
                    String parentParam = getMapName(nestedObj, "parentid");
                    String indexParam = getMapName(nestedObj, "index");
                    String tableName = getTableName(nestedObj);
                    StringBuffer sb = new StringBuffer();
                    sb.append("declare "); //$NON-NLS-1$
                    // The cursors' parent parameter is named cparentid, so a parentid column
                    // cannot hide it.
                    sb
                            .append("  cursor cAsc(cparentid varchar2,fromindex int,toindex int) is "); //$NON-NLS-1$
                    sb.append("  select " + idParam + "," + indexParam + " "); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    sb.append("from " + tableName + " "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("  where ((cparentid is null and " + parentParam + " is null) "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    sb.append("    or (" + parentParam + "=cparentid)) and "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb
                            .append("    (" + indexParam + ">=fromindex) and (" + indexParam + "<=toindex) "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    sb.append("  order by " + indexParam + " asc; "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb
                            .append("  cursor cDesc(cparentid varchar2,fromindex int,toindex int) is "); //$NON-NLS-1$
                    sb.append("  select " + idParam + "," + indexParam + " "); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    sb.append("from " + tableName + " "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("  where ((cparentid is null and " + parentParam + " is null) "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    sb.append("    or (" + parentParam + "=cparentid)) and "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb
                            .append("    (" + indexParam + ">=fromindex) and (" + indexParam + "<=toindex) "); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    sb.append("  order by " + indexParam + " desc; "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("  oldindex number; "); //$NON-NLS-1$
                    sb.append("  newindex number; "); //$NON-NLS-1$
                    sb.append("  fromparentid varchar2(38); "); //$NON-NLS-1$
                    sb.append("  toparentid varchar2(38); "); //$NON-NLS-1$
                    sb.append("  fromindex number; "); //$NON-NLS-1$
                    sb.append("  toindex number; "); //$NON-NLS-1$
                    sb.append("begin "); //$NON-NLS-1$
                    sb.append("  begin "); //$NON-NLS-1$
                    // Reads the parent and index of the moved row (first ?, the object's ID), then
                    // of the target row (second ?, targetID). If either row is missing, the block
                    // returns and nothing is reordered.
                    sb.append("    select " + parentParam + "," + indexParam + " into fromparentid,fromindex "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    sb.append("    from " + tableName + " "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("    where " + idParam + "= ?; "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("  exception "); //$NON-NLS-1$
                    sb.append("    when NO_DATA_FOUND then "); //$NON-NLS-1$
                    sb.append("      return; "); //$NON-NLS-1$
                    sb.append("  end; "); //$NON-NLS-1$
                    sb.append("  begin "); //$NON-NLS-1$
                    sb.append("    select " + parentParam + "," + indexParam + " into toparentid,toindex "); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    sb.append("    from " + tableName + " "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("    where " + idParam + "= ?; "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("  exception "); //$NON-NLS-1$
                    sb.append("    when NO_DATA_FOUND then "); //$NON-NLS-1$
                    sb.append("      return; "); //$NON-NLS-1$
                    sb.append("  end; "); //$NON-NLS-1$
                    sb
                            .append("  if (nvl(fromparentid,'0')=nvl(toparentid,'0')) then "); //$NON-NLS-1$
                    // Moving down: cAsc walks the range from the moved row to the target, the
                    // first row taking toindex and each later row taking the old index of the row
                    // before it. Example: moving 1 onto 3 with siblings 1, 2, 3 sets 1 to 3, 2 to
                    // 1 and 3 to 2. Equal indexes change nothing.
                    sb.append("    if (fromindex<toindex) then "); //$NON-NLS-1$
                    sb.append("      newindex := toindex; "); //$NON-NLS-1$
                    sb
                            .append("      for III in cAsc(fromparentid,fromindex,toindex) loop "); //$NON-NLS-1$
                    sb.append("        oldindex := III." + indexParam + "; "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("        update " + tableName + " "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("        set " + indexParam + " = newindex "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("        where " + idParam + " = III." + idParam + "; "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("        newindex := oldindex; "); //$NON-NLS-1$
                    sb.append("      end loop; "); //$NON-NLS-1$
                    // Moving up uses the same chain in descending order. Example: moving 4 onto 2
                    // with siblings 2, 3, 4 sets 4 to 2, 3 to 4 and 2 to 3.
                    sb.append("    elsif (fromindex>toindex) then "); //$NON-NLS-1$
                    sb.append("      newindex := toindex; "); //$NON-NLS-1$
                    sb
                            .append("      for III in cDesc(toparentid,toindex,fromindex) loop "); //$NON-NLS-1$
                    sb.append("        oldindex := III." + indexParam + "; "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("        update " + tableName + " "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("        set " + indexParam + " = newindex "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("        where " + idParam + " = III." + idParam + "; "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("        newindex := oldindex; "); //$NON-NLS-1$
                    sb.append("      end loop; "); //$NON-NLS-1$
                    sb.append("    end if; "); //$NON-NLS-1$
                    sb.append("    end if; "); //$NON-NLS-1$
                    sb.append("end; "); //$NON-NLS-1$
                    // The moved row's ID and the target's ID bind to the two ? in that order.
                    engine.execute(sb.toString(),
                            new Object[] { nestedObj.getID(),
                                    nestedObj.getTargetID() });
                }
            } else if ((nestedObj.getParentID() != null)
                    && hasPathProp(obj.getClass())) {
                // A node set as its own parent is rejected before any SQL runs.
                if (nestedObj.getParentID().equals(nestedObj.getID())) {
                    throw new SystemException("01020401", nestedObj //$NON-NLS-1$
                            .getTitle(), nestedObj.getClass().getName(),
                            nestedObj.getID());
                }
                String tableName = getTableName(nestedObj);
                String idParam = getMapName(nestedObj, "id");
                String pathParam = getMapName(nestedObj, "path");
                StringBuffer sb = new StringBuffer();
                // Cycle check, skipped when parentID is blank. It rejects the move if the new
                // parent's path contains this ID, meaning the parent is this node or one of its
                // descendants. The variables are named selfid and newparentid, so id and parentid
                // columns cannot hide them.
                if (nestedObj.getParentID().trim().length() > 0) {
                    sb.append("declare "); //$NON-NLS-1$
                    sb.append("  selfid varchar2(38); "); //$NON-NLS-1$
                    sb.append("  newparentid varchar2(38); "); //$NON-NLS-1$
                    sb.append("  tmp varchar2(1); "); //$NON-NLS-1$
                    sb.append("  result int; "); //$NON-NLS-1$
                    sb.append("begin "); //$NON-NLS-1$
                    sb.append("  selfid := ?; "); //$NON-NLS-1$
                    sb.append("  newparentid := ?; "); //$NON-NLS-1$
                    sb.append("  begin "); //$NON-NLS-1$
                    sb.append("    select 'x' into tmp "); //$NON-NLS-1$
                    sb.append("    from " + tableName); //$NON-NLS-1$
                    sb
                            .append("    where " + pathParam + " like '%'||selfid||'%' and "); //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append("      " + idParam + "=newparentid;");
                    sb.append("    result :=1; "); //$NON-NLS-1$
                    sb.append("  exception "); //$NON-NLS-1$
                    sb.append("    when NO_DATA_FOUND then "); //$NON-NLS-1$
                    sb.append("      result := 0; "); //$NON-NLS-1$
                    sb.append("    when others then "); //$NON-NLS-1$
                    sb.append("      result := 1; "); //$NON-NLS-1$
                    sb.append("  end; "); //$NON-NLS-1$
                    sb.append("  ? := result; "); //$NON-NLS-1$
                    sb.append("end; "); //$NON-NLS-1$
                    // Output holder passed third to match the trailing ? := result; its parameter
                    // field is read after execute, and a nonzero value rejects the move. The block
                    // also sets 1 on any error other than no row found, so such failures are
                    // rejected too.
                    DBParameter dbParam = new DBParameter(Types.INTEGER, Integer.class);
                    engine.execute(sb.toString(), new Object[] {
                            nestedObj.getID(), nestedObj.getParentID(),
                            dbParam });
                    if (((Integer) dbParam.parameter).intValue() != 0) {
                        throw new SystemException("01020403", nestedObj //$NON-NLS-1$
                                .getTitle(), nestedObj.getClass().getName(),
                                nestedObj.getID());
                    }
                }

                // Rewrites the path prefix of this node and of every row below it. The new prefix
                // is the parent's path plus '/' plus the ID, or just the ID for a null parent.
                // Example: with old path "A/B" and new parent path "C", "A/B" becomes "C/B" and
                // "A/B/D" becomes "C/B/D". The block returns without change if the parent or this
                // row is missing.
                // Same variable names as the cycle check, for the same reason.
                sb = new StringBuffer();
                sb.append("declare "); //$NON-NLS-1$
                sb.append("  selfid varchar2(38); "); //$NON-NLS-1$
                sb.append("  newparentid varchar2(38); "); //$NON-NLS-1$
                sb.append("  oldparentpath varchar2(2000); "); //$NON-NLS-1$
                sb.append("  newparentpath varchar2(2000); "); //$NON-NLS-1$
                sb.append("begin "); //$NON-NLS-1$
                sb.append("  selfid := ?; "); //$NON-NLS-1$
                sb.append("  newparentid := ?; "); //$NON-NLS-1$
                sb.append("  if (newparentid is null) then "); //$NON-NLS-1$
                sb.append("    newparentpath := selfid; "); //$NON-NLS-1$
                sb.append(" else "); //$NON-NLS-1$
                sb.append("    begin "); //$NON-NLS-1$
                sb.append("      select " + pathParam + "||'/'||selfid into newparentpath "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("      from " + tableName); //$NON-NLS-1$
                sb.append("      where " + idParam + "=newparentid; "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("    exception "); //$NON-NLS-1$
                sb.append("       when NO_DATA_FOUND then "); //$NON-NLS-1$
                sb.append("         return; "); //$NON-NLS-1$
                sb.append("    end; "); //$NON-NLS-1$
                sb.append("  end if; "); //$NON-NLS-1$
                sb.append("  begin "); //$NON-NLS-1$
                sb.append("    select " + pathParam + " into oldparentpath "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("      from " + tableName); //$NON-NLS-1$
                sb.append("      where " + idParam + "=selfid; "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("    exception "); //$NON-NLS-1$
                sb.append("       when NO_DATA_FOUND then "); //$NON-NLS-1$
                sb.append("         return; "); //$NON-NLS-1$
                sb.append("    end; "); //$NON-NLS-1$
                sb.append("  update " + tableName + " a "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("  set (" + pathParam + ")=("); //$NON-NLS-1$ //$NON-NLS-2$
                sb
                        .append("    select replace(b." + pathParam + ",oldparentpath,newparentpath) "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("    from " + tableName + " b "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("    where a." + idParam + "=b." + idParam + ")"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                sb.append("  where "); //$NON-NLS-1$
                sb.append("    a." + pathParam + " like oldparentpath||'%'; "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("end;"); //$NON-NLS-1$
                // Binds selfid and then newparentid. The cycle check above runs first, so a
                // rejected move never reaches this rewrite.
                engine.execute(sb.toString(), new Object[] { nestedObj.getID(),
                        nestedObj.getParentID() });

            }
        }
        super.handleUpdate(engine, obj);
    }

    /**
     * Runs after super.doHandleLoad. It moves parentid, path, index and grantid from the loaded
     * attributes into the typed properties and removes the attributes, so the values exist only
     * as properties.
     */
    protected void doHandleLoad(PersistentEngine engine, EntityObject obj)
            throws ChainException {
        super.doHandleLoad(engine, obj);
        if (!(obj instanceof NestedObject)) {
            return;
        }
        NestedObject nestedObj = (NestedObject) obj;
        nestedObj.setParentID(obj.getStrAttr("parentid"));
        obj.removeAttr("parentid");
        nestedObj.setPath(obj.getStrAttr("path"));
        obj.removeAttr("path");
        nestedObj.setIndex(obj.getLongAttr("index"));
        obj.removeAttr("index");
        nestedObj.setGrantID(obj.getStrAttr("grantid"));
        obj.removeAttr("grantid");
    }
}
