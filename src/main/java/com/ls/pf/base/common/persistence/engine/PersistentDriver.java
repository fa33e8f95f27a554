/*
 * Turns entity objects into SQL text and parameter arrays and runs them through a PersistentEngine
 * for insert, update, upsert, delete and load. Table and column names come from the PersistentMap
 * and are lowercased unless isAttrOrTableNameToLowerCase is overridden. Each public handle method
 * builds its SQL through protected do* hooks, which subclasses override to change keys, declare
 * blocks or select modes. It then builds a parameter array whose order must match the
 * placeholders. Batch forms group parameter arrays by identical SQL text in a BatchObject and
 * execute each distinct statement once.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.utils.tools.GUID;
import com.ls.pf.base.utils.tools.dbutils.BlobField;
import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Declared abstract but has no abstract methods. The defaults target Oracle and MySQL, chosen by
 * comparing engine.getDatabaseType() with "oracle" or "mysql".
 */
public abstract class PersistentDriver
    implements Serializable
{
    /**
     * Source of every table, column and property name, reached through getPersistentMap. It must
     * be set with setPersistentMap before any name lookup.
     */
    private PersistentMap map = null;
    /**
     * Returned by getName; the SQL building below never reads it.
     */
    private String beanClassName = null;

    public PersistentDriver()
    {
    }

    /**
     * Collects parameter arrays per SQL string so each distinct statement runs once with all its
     * rows. The key is the full SQL text, so two entities share an entry only when their generated
     * SQL is identical, for example the same table, the same attribute set and the same value
     * types.
     */
    class BatchObject {
        private Map<String, List<Object[]>> map = new HashMap<String, List<Object[]>>();

        public BatchObject() {
        }

        /**
         * Within one SQL string the arrays keep insertion order; the array passed in is stored
         * itself, not copied.
         */
        public void add(String sql, Object[] params) {
            List<Object[]> list = map.get(sql);
            if(list == null) {
                list = new ArrayList<Object[]>();
                map.put(sql, list);
            }
            list.add(params);
        }

        /**
         * Converts each list to the Object[][] that engine.execute takes. The backing map is a
         * HashMap, so distinct statements come out in no fixed order relative to the input;
         * inserts into two tables may run in either order.
         */
        public Map<String, Object[][]> get() {
            Map<String, Object[][]> result = new HashMap<String, Object[][]>();
            for(Entry<String, List<Object[]>> e : this.map.entrySet()){
                Object[][] params = new Object[0][];
                result.put(e.getKey(), e.getValue().toArray(params));
            }
            return result;
        }

        /**
         * Nulls every parameter slot before clearing so the batch drops its references to the
         * values. Because add stored the callers' own arrays, those arrays are emptied too.
         */
        public void clear() {
            for(List<Object[]> list : this.map.values()) {
                if(list != null) {
                    for(Object[] objs : list) {
                        if(objs != null) {
                            for(int i=0; i<objs.length; i++) {
                                objs[i] = null;
                            }
                        }
                    }
                }
                list.clear();
            }
            this.map.clear();
        }
    }

    public String getName()
    {
        return beanClassName;
    }

    public void setBeanClassName(String beanClassName)
    {
        this.beanClassName = beanClassName;
    }

    public void setPersistentMap(PersistentMap persistentMap)
    {
        this.map = persistentMap;
    }

    private PersistentMap getPersistentMap()
    {
        return map;
    }

    /**
     * Caches doHasProp results under the class name, '$' and the method name, e.g.
     * "com.x.User$getID". Two threads may both miss and compute the same answer; the later put
     * just stores it again.
     */
    private ConcurrentHashMap<String, Boolean> hasPropMap = new ConcurrentHashMap();

    protected final boolean hasProp(Class objClass, String getMethodName)
    {
        String key = objClass.getName() + "$" + getMethodName;
        Boolean value = hasPropMap.get(key);
        if (value == null) {
            value = Boolean.valueOf(doHasProp(objClass, getMethodName));
            hasPropMap.put(key, value);
        }
        return value.booleanValue();
    }

    /**
     * Walks from objClass up through its superclasses and stops at the first class that declares a
     * no-argument method of that name, then reports whether that declaration is public.
     * getDeclaredMethod also finds private and protected methods, so a non-public declaration
     * lower down hides a public one higher up. Interfaces are not searched, and if no class
     * declares the method the result is false.
     */
    protected boolean doHasProp(Class objClass, String getMethodName)
    {
        Method m = null;
        do
        {
            try
            {
                // Any lookup failure, normally NoSuchMethodException, just means the method is not
                // declared at this level.
                m = objClass.getDeclaredMethod(getMethodName, new Class[0]);
            }
            catch (Exception e) {
                m = null;
            }
            objClass = objClass.getSuperclass();
        }
        while ((m == null) && (objClass != null));

        if (m == null) {
            return false;
        }
        return Modifier.isPublic(m.getModifiers());
    }


    /**
     * An instantiation failure is raised as a ChainException. The class needs an accessible
     * no-argument constructor.
     */
    protected EntityObject doGetObject(Class objClass)
            throws ChainException{
        Object obj = null;
        try {
            obj = objClass.newInstance();
        }
        catch (Exception ex) {
            throw new ChainException(ex);
        }
        // The cast is outside the try, so a class that is not an EntityObject fails with
        // ClassCastException, not ChainException.
        return (EntityObject)obj;
    }

    private String doGetSql(PersistentEngine engine, Class objClass, String fieldSql, String filterSql, SortOption[] options)
            throws ChainException
    {
        // Example: fieldSql "*", table user, filter "name=?" and options name descending then age
        // ascending give " select * from user where name=? order by name desc,age". A null or
        // blank filter writes no where clause, so every row matches.
        StringBuilder sb = new StringBuilder(512);

        sb.append(" select ");
        sb.append(fieldSql);
        sb.append(" from ");
        sb.append(getTableName(objClass));

        if ((filterSql != null) && (filterSql.trim().length() > 0)) {
            sb.append(" where ");
            sb.append(filterSql);
        }

        // DESCENDIGN becomes "desc" and any other value sorts ascending. Attribute names are
        // written as given, not mapped to column names. The trailing comma is removed after the
        // loop.
        if ((options != null) && (options.length > 0)) {
            sb.append(" order by ");
            for (int i = 0; i < options.length; i++) {
                SortOption so = options[i];
                sb.append(so.getAttributeName());
                if (so.getDirection() == SortDirection.DESCENDIGN)
                    sb.append(" desc,");
                else {
                    sb.append(",");
                }
            }
            sb.delete(sb.length() - 1, sb.length());
        }

        return sb.toString();
    }

    /**
     * Filter parameters pass through unchanged. This step is private; subclasses change it by
     * overriding the public getParams that calls it.
     */
    private Object[] doGetParams(PersistentEngine engine, Class objClass, Object[] filterParams)
            throws ChainException{
        return filterParams;
    }

    /**
     * With the default true, table names, sequence values and the property or column names handed
     * to the map are lowercased. Override it to return false for case-sensitive mappings.
     */
    protected boolean isAttrOrTableNameToLowerCase(){
        return true;
    }

    private String disposeNameCase(String name){
        return isAttrOrTableNameToLowerCase() ? name.toLowerCase() : name;
    }

    /**
     * Case handling applies to the result of the lookup here and in the sequence methods. In
     * doGetMapName, doGetPropName and doIsStoredAttr it applies to the argument before the lookup,
     * so the map's keys must already be lowercase while the default holds.
     */
    protected String doGetTableName(Class objClass)
    {
        return disposeNameCase(getPersistentMap().getTableName(objClass));
    }

    protected String doGetCacheSeqValue(Class objClass) {
        return disposeNameCase(getPersistentMap().getCacheSeqValue(objClass));
    }

    protected String doGetNoCacheSeqValue(Class objClass) {
        return disposeNameCase(getPersistentMap().getNoCacheSeqValue(objClass));
    }

    protected String doGetMapName(Class objClass, String propName)
    {
        return getPersistentMap().getMapName(objClass, disposeNameCase(propName));
    }

    protected String doGetPropName(Class objClass, String mapName)
    {
        return getPersistentMap().getPropName(objClass, disposeNameCase(mapName));
    }

    protected boolean doIsStoredAttr(Class objClass, String tableName, String propName)
    {
        return getPersistentMap().isStoredAttr(objClass, tableName, disposeNameCase(propName));
    }

    protected boolean doIsStoredAttr(Class objClass, String propName)
    {
        // propName is lowercased here whatever isAttrOrTableNameToLowerCase returns, and
        // disposeNameCase runs on it again in the three-argument form.
        return doIsStoredAttr(objClass, getTableName(objClass), propName.toLowerCase());
    }

    public String getCacheSeqValue(EntityObject obj) {
        return getCacheSeqValue(obj.getClass());
    }

    public String getNoCacheSeqValue(EntityObject obj) {
        return getNoCacheSeqValue(obj.getClass());
    }

    /**
     * These lookups are final, so subclasses change naming only through the do* hooks they call.
     */
    public final String getCacheSeqValue(Class objClass) {
        return doGetCacheSeqValue(objClass);
    }

    public final String getNoCacheSeqValue(Class objClass) {
        return doGetNoCacheSeqValue(objClass);
    }

    public String getTableName(EntityObject obj)
    {
        return getTableName(obj.getClass());
    }

    public final String getTableName(Class objClass)
    {
        return doGetTableName(objClass);
    }

    public String getMapName(EntityObject obj, String propName)
    {
        return getMapName(obj.getClass(), propName);
    }

    public String getMapName(Class objClass, String propName)
    {
        return doGetMapName(objClass, propName);
    }

    public String getPropName(EntityObject obj, String mapName)
    {
        return getPropName(obj.getClass(), mapName);
    }

    public final String getPropName(Class objClass, String mapName)
    {
        return doGetPropName(objClass, mapName);
    }

    public final boolean isStoredAttr(Class objClass, String propName)
    {
        return doIsStoredAttr(objClass, propName);
    }

    /**
     * Unlike the public form, this takes the table name from the entity itself rather than from
     * the map.
     */
    protected boolean isStoredAttr(EntityObject obj, String propName)
    {
        return doIsStoredAttr(obj.getClass(), obj.getTableName(), propName);
    }

    protected void doGetStamp(EntityObject obj, List<String> list)
            throws ChainException
    {
        // Lists attribute names in the attribute map's iteration order, then adds "id" last when
        // the class has a public getID.
        Map attrs = obj.getAttrs();
        Object[] names = attrs.keySet().toArray();
        for (int i = 0; i < names.length; i++) {
            list.add((String)names[i]);
        }
        if (hasIDProp(obj.getClass())) {
            list.add("id");
        }
    }

    public final String[] getStamp(EntityObject obj)
            throws ChainException{
        // Turns the hook's list into an array; a subclass adds or removes names by overriding
        // doGetStamp.
        List<String> list = new ArrayList<String>();
        doGetStamp(obj, list);
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. This pattern
     * gives second precision for plain java.util.Date values, to match to_date and date_format.
     */
    private static ThreadLocal<DateFormat> formatterTL = new ThreadLocal<DateFormat>()  {
        @Override
        protected synchronized DateFormat initialValue()  {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * Same as above but with milliseconds in three digits (".SSS", so 5 ms is ".005"), used for
     * Timestamp values to go with the FF in to_timestamp.
     */
    private static ThreadLocal<DateFormat> formatterSTL = new ThreadLocal<DateFormat>()  {
        @Override
        protected synchronized DateFormat initialValue()  {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };

    /**
     * Hook for a PL/SQL declare section. The default null leaves the insert as a plain statement.
     */
    protected String doGetCreateDeclareSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return null;
    }

    /**
     * Hook for statements placed after begin and before the insert. A non-blank value also makes
     * getCreateSql close the block with end. batch is true when the statement will run in a batch.
     */
    protected String doGetCreateParamSql(PersistentEngine engine, EntityObject obj, boolean batch)
            throws ChainException{
        return null;
    }

    private boolean hasIDProp(Class objClass)
    {
        // The id column appears in generated SQL only when the entity class has a public
        // no-argument getID, checked through the hasProp cache.
        return hasProp(objClass, "getID");
    }

    protected String doGetCreateFieldSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // The column list is the id first, then the attributes in keySet order.
        // doGetCreateValueSql and doGetCreateParams walk values() of the same map, so the three
        // stay aligned only while the map is not changed between the calls.
        StringBuilder sb = new StringBuilder(512);

        if (hasIDProp(obj.getClass())) {
            sb.append(getMapName(obj, "id"));
            sb.append(",");
        }
        Map attrs = obj.getAttrs();
        Object[] names = attrs.keySet().toArray();
        for (int i = 0; i < names.length; i++) {
            sb.append(getMapName(obj, (String)names[i]));
            sb.append(",");
        }
        // Drops the trailing comma. A builder left empty because there is no id and no attribute
        // is left as it is.
        if (sb.length() > 1) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    protected String doGetCreateValueSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Emits one placeholder per column in the order of doGetCreateFieldSql. Timestamp is
        // tested before Date because Timestamp is a subclass of Date. For Oracle the string
        // parameter goes through to_timestamp or to_date; any other type, a null type included,
        // uses date_format for both. Example on Oracle: an id, a name string and a Date give
        // "?,?,to_date(?,'YYYY-MM-DD HH24:MI:SS')".
        String driverType = engine.getDatabaseType();

        StringBuilder sb = new StringBuilder(512);

        if (hasIDProp(obj.getClass())) {
            sb.append("?");
            sb.append(",");
        }
        Map attrs = obj.getAttrs();
        Object[] values = attrs.values().toArray();
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Timestamp) {
                if (driverType != null && "oracle".equals(driverType)) {
                    sb.append("to_timestamp(?,'YYYY-MM-DD HH24:MI:SS.FF')");
                }
                else {
                    sb.append("date_format(?,'%Y-%m-%d %H:%i:%s')");
                }
            }
            else if (values[i] instanceof Date) {
                if (driverType != null && "oracle".equals(driverType)) {
                    sb.append("to_date(?,'YYYY-MM-DD HH24:MI:SS')");
                }
                else {
                    sb.append("date_format(?,'%Y-%m-%d %H:%i:%s')");
                }
            }
            else {
                sb.append("?");
            }
            sb.append(",");
        }
        if (sb.length() > 1) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    protected String getCreateKeySql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetKeySql(engine, obj);
    }

    protected Object[] getCreateKeyParams(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetKeyParams(engine, obj);
    }

    protected Object[] doGetCreateParams(PersistentEngine engine, EntityObject obj, boolean batch)
            throws ChainException{
        // Parameters follow the placeholder order: the id first, then each attribute value. Dates
        // are sent as strings in the patterns the SQL converts: a Timestamp with milliseconds for
        // the .FF pattern, a Date to the second. byte[] values are wrapped in BlobField, and every
        // other value, null included, is passed as it is.
        ArrayList list = new ArrayList();

        Map attrs = obj.getAttrs();
        Object[] values = attrs.values().toArray();
        if (hasIDProp(obj.getClass())) {
            // Side effect: an entity with no ID gets a new GUID string here, before any SQL runs,
            // so the caller can read the generated ID afterwards.
            if (obj.getID() == null) {
                obj.setID(new GUID().toString());
            }
            list.add(obj.getID());
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Timestamp) {
                DateFormat formatterS = formatterSTL.get();
                list.add(formatterS.format((Timestamp)values[i]));
            } else if (values[i] instanceof Date) {
                DateFormat formatter = formatterTL.get();
                list.add(formatter.format((Date)values[i]));
            } else if (values[i] instanceof byte[]) {
                list.add(new BlobField((byte[])values[i]));
            }
            else {
                list.add(values[i]);
            }
        }
        return list.toArray();
    }

    /**
     * Hook run after a single insert has executed, given the parameter array that was sent. The
     * default does nothing.
     */
    protected void doSetCreateParams(PersistentEngine engine, EntityObject obj, Object[] params)
            throws ChainException{
    }

    protected String getCreateDeclareSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetCreateDeclareSql(engine, obj);
    }

    protected String getCreateParamSql(PersistentEngine engine, EntityObject obj, boolean batch)
            throws ChainException{
        return doGetCreateParamSql(engine, obj, batch);
    }

    protected String getCreateFieldSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetCreateFieldSql(engine, obj);
    }

    protected String getCreateValueSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetCreateValueSql(engine, obj);
    }

    protected Object[] getCreateParams(PersistentEngine engine, EntityObject obj, boolean batch)
            throws ChainException{
        return doGetCreateParams(engine, obj, batch);
    }

    protected void setCreateParams(PersistentEngine engine, EntityObject obj, Object[] params)
            throws ChainException{
        doSetCreateParams(engine, obj, params);
    }

    /**
     * When true, the value SQL is appended as it is instead of inside values(...), so a subclass
     * can supply a select clause.
     */
    protected boolean doIsSelectCreateMode(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return false;
    }

    private String getCreateSql(PersistentEngine engine, EntityObject obj, boolean batch, boolean isDistribute)
            throws ChainException
    {
        // With the default hooks the result is just " insert into user(id,name) values(?,?)". With
        // a declare and param SQL it becomes "declare ... begin ... insert ...; end; ". The append
        // hint is added only for Oracle when the engine's isAppendMode is set. With isDistribute,
        // the entity's distribute value is appended to the table name with no separator.
        boolean isOracle = "oracle".equals(engine.getDatabaseType());
        StringBuilder sb = new StringBuilder(512);
        String paramsSql = null;
        String declareSql = getCreateDeclareSql(engine, obj);
        if ((declareSql != null) && (declareSql.trim().length() > 0)) {
            sb.append("declare ");
            sb.append(declareSql);
        }
        paramsSql = getCreateParamSql(engine, obj, batch);
        if ((paramsSql != null) && (paramsSql.trim().length() > 0)) {
            sb.append(" begin ");
            sb.append(paramsSql);
        }

        if (engine.isAppendMode && isOracle) {
            sb.append(" insert /*+ append */ into ");
        }
        else {
            sb.append(" insert into ");
        }

        sb.append(getTableName(obj));
        if (isDistribute) {
            sb.append(obj.getDistributeValue());
        }
        sb.append("(");
        sb.append(getCreateFieldSql(engine, obj));
        sb.append(") ");
        String valueSql = getCreateValueSql(engine, obj);
        if (!doIsSelectCreateMode(engine, obj)) {
            sb.append("values(");
            sb.append(valueSql);
            sb.append(")");
        } else {
            sb.append(valueSql);
        }
        if ((paramsSql != null) && (paramsSql.trim().length() > 0)) {
            sb.append("; end; ");
        }

        return sb.toString();
    }

    public void handleCreate(PersistentEngine engine, EntityObject[] objs)
            throws ChainException{
        Map<Integer, Object[]> map = new HashMap<Integer, Object[]>();
        BatchObject obj = new BatchObject();
        // Entities with no attributes are skipped, so they get no GUID. Unlike the single form,
        // setCreateParams is not called after execution.
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].getAttrs().isEmpty()) {
                continue;
            }
            String sql = getCreateSql(engine, objs[i], true, engine.isDistribute);
            Object[] params = getCreateParams(engine, objs[i], true);
            map.put(Integer.valueOf(i), params);
            obj.add(sql, params);
        }

        for(Entry<String, Object[][]> e : obj.get().entrySet()) {
            Object[][] params = e.getValue();
            String sql = e.getKey();
            engine.execute(sql, params);
        }
        // Clearing nulls the values inside the parameter arrays once every statement has run.
        obj.clear();
    }

    public void handleCreate(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // An entity with no attributes is left alone and gets no ID. The parameters built below
        // are the ones handed to setCreateParams after execute.
        if (obj.getAttrs().isEmpty()) {
            return;
        }
        String sql = getCreateSql(engine, obj, false, engine.isDistribute);
        Object[] params = getCreateParams(engine, obj, false);

        engine.execute(sql, params);
        setCreateParams(engine, obj, params);
    }

    /**
     * By default no attribute counts as a key, so every attribute goes into the update SET list
     * and counts toward doRequireUpdate. A subclass returns true for attributes that its key SQL
     * already uses.
     */
    protected boolean doIsKey(PersistentEngine engine, EntityObject obj, String propName)
            throws ChainException{
        return false;
    }

    protected boolean doHasKey(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return obj.getID() != null;
    }

    /**
     * Key condition shared by update, delete, load and upsert: the mapped id column followed by
     * "=? ", with a trailing space. It returns null when the entity has no ID, as doGetKeyParams
     * does, so the condition and its parameters stay paired.
     */
    protected String doGetKeySql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        if (obj.getID() != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(getMapName(obj, "id"));
            sb.append("=? ");
            return sb.toString();
        }

        return null;
    }

    protected Object[] doGetKeyParams(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        if (obj.getID() != null) {
            String[] params = new String[1];
            params[0] = obj.getID();
            return params;
        }
        return null;
    }

    protected String doGetUpdateFieldSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Produces the mapped names of the non-key attributes, comma-separated in keySet order
        // with no trailing comma.
        StringBuilder sb = new StringBuilder(128);

        Map attrs = obj.getAttrs();
        Object[] names = attrs.keySet().toArray();
        boolean hasField = false;
        for (int i = 0; i < names.length; i++) {
            if (!doIsKey(engine, obj, (String)names[i])) {
                if (hasField) sb.append(","); else {
                    hasField = true;
                }
                sb.append(getMapName(obj, (String)names[i]));
            }
        }
        return sb.toString();
    }

    // Function arguments use ';' so the list can be split on ','; getUpdateSql turns them back into ','.
    protected String doGetUpdateValueSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Names and values are walked in step so the doIsKey test keeps the same attributes as
        // doGetUpdateFieldSql, one item per position. Example on MySQL: a name and a Date give
        // "?,date_format(?;'%Y-%m-%d %H:%i:%s')".
        String driverType = engine.getDatabaseType();

        StringBuilder sb = new StringBuilder(128);

        Map attrs = obj.getAttrs();
        Object[] names = attrs.keySet().toArray();
        Object[] values = attrs.values().toArray();
        boolean hasField = false;
        for (int i = 0; i < values.length; i++) {
            if (!doIsKey(engine, obj, (String)names[i])) {
                if (hasField) sb.append(","); else
                    hasField = true;
                if (values[i] instanceof Timestamp) {
                    if (driverType != null && "oracle".equals(driverType)) {
                        sb.append("to_timestamp(?;'YYYY-MM-DD HH24:MI:SS.FF')");
                    }
                    else {
                        sb.append("date_format(?;'%Y-%m-%d %H:%i:%s')");
                    }
                }
                else if (values[i] instanceof Date) {
                    if (driverType != null && "oracle".equals(driverType)) {
                        sb.append("to_date(?;'YYYY-MM-DD HH24:MI:SS')");
                    }
                    else {
                        sb.append("date_format(?;'%Y-%m-%d %H:%i:%s')");
                    }
                }
                else {
                    sb.append("?");
                }
            }
        }
        return sb.toString();
    }

    protected String getUpdateFieldSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetUpdateFieldSql(engine, obj);
    }

    protected String getUpdateValueSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetUpdateValueSql(engine, obj);
    }

    protected String getUpdateKeySql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetKeySql(engine, obj);
    }

    protected Object[] getUpdateKeyParams(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetKeyParams(engine, obj);
    }

    protected Object[] doGetUpdateParams(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        Map attrs = obj.getAttrs();
        List<Object> list = new ArrayList<Object>();
        Object[] names = attrs.keySet().toArray();
        Object[] values = attrs.values().toArray();
        for (int i = 0; i < values.length; i++) {
            if (!doIsKey(engine, obj, (String)names[i])) {
                if (values[i] instanceof Timestamp) {
                    DateFormat formatterS = formatterSTL.get();
                    list.add(formatterS.format((Timestamp)values[i]));
                } else if (values[i] instanceof Date) {
                    DateFormat formatter = formatterTL.get();
                    list.add(formatter.format((Date)values[i]));
                }
                else if (values[i] instanceof byte[]) {
                    list.add(new BlobField((byte[])values[i]));
                }
                else {
                    list.add(values[i]);
                }
            }
        }
        Object[] result = new Object[list.size()];
        list.toArray(result);
        return result;
    }

    protected Object[] getUpdateParams(PersistentEngine engine, EntityObject obj, boolean containKey)
            throws ChainException{
        // Orders parameters as getUpdateSql places them: the SET values first, then the key
        // parameters for the where clause when containKey is true. false suits the MySQL ON
        // DUPLICATE KEY form, which has no where. Null arrays from the hooks become empty ones.
        // Example: two values and an ID give [v1, v2, id].
        Object[] values = doGetUpdateParams(engine, obj);
        Object[] keys = null;
        if (values == null) {
            values = new Object[0];
        }
        if (containKey) {
            keys = getUpdateKeyParams(engine, obj);
        }
        if (keys == null) {
            keys = new Object[0];
        }
        Object[] o = new Object[values.length + keys.length];
        // Converts any Timestamp or Date still present. The default doGetUpdateParams already
        // returns strings, so this step acts only on raw dates returned by an override.
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Timestamp) {
                DateFormat formatterS = formatterSTL.get();
                values[i] = formatterS.format((Timestamp)values[i]);
            }
            if (values[i] instanceof Date) {
                DateFormat formatter = formatterTL.get();
                values[i] = formatter.format((Date)values[i]);
            }
            o[i] = values[i];
        }
        for (int i = 0; i < keys.length; i++)
            o[i + values.length] = keys[i];
        return o;
    }

    protected boolean doIsSelectUpdateMode(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return false;
    }

    protected boolean doRequireUpdate(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // True only when at least one attribute is not a key. An entity with no attributes, or
        // with key attributes only, has nothing to set.
        Map attrs = obj.getAttrs();
        if (attrs.isEmpty())
            return false;
        Object[] names = attrs.keySet().toArray();
        for (int i = 0; i < names.length; i++) {
            if (!doIsKey(engine, obj, (String)names[i])) {
                return true;
            }
        }
        return false;
    }

    private String getUpdateSql(PersistentEngine engine, EntityObject obj, String tableName, boolean whereFilter)
            throws ChainException
    {
        // Example: fields "name,born" and values "?,to_date(?;'YYYY-MM-DD HH24:MI:SS')" give
        // "update user set name=?,born=to_date(?,'YYYY-MM-DD HH24:MI:SS') where id=? " after the
        // ';' pass. With whereFilter false no table, set or where is written, leaving "update
        // name=?,..." for the MySQL ON DUPLICATE KEY clause.
        StringBuilder sb = new StringBuilder(512);
        sb.append("update ");

        if (whereFilter) {
            sb.append(tableName);
            sb.append(" set ");
        }
        String fieldSql = getUpdateFieldSql(engine, obj);
        String valueSql = getUpdateValueSql(engine, obj);

        if (!doIsSelectUpdateMode(engine, obj)) {
            String[] fields = fieldSql.split("\\,");
            String[] values = valueSql.split("\\,");
            // Math.min keeps the loop inside both arrays if the two lists split into different
            // counts.
            for (int i = 0; i < Math.min(fields.length, values.length); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(fields[i]);
                sb.append("=");
                sb.append(values[i]);
            }
        }
        else {
            // Select-update mode writes "(a,b)=(valueSql)" so a subclass can supply a subquery as
            // the value SQL.
            sb.append("(");
            sb.append(fieldSql);
            sb.append(")");
            sb.append("=");
            sb.append("(");
            sb.append(valueSql);
            sb.append(")");
        }
        if (whereFilter) {
            sb.append(" where ");
            sb.append(getUpdateKeySql(engine, obj));
        }
        String sql = sb.toString();
        // Turns the ';' hidden in the value SQL back into commas. It runs on the whole statement,
        // so a ';' in a mapped name or in the key SQL is changed too. Semicolons that
        // getUpdateExSql appends later are outside this string and stay as they are.
        sql = sql.replaceAll("\\;", ",");

        return sql;
    }

    public void handleUpdate(PersistentEngine engine, EntityObject[] objs)
            throws ChainException{
        BatchObject obj = new BatchObject();
        boolean isDist = engine.isDistribute;
        // Entities with nothing to set are skipped. The table name comes from the entity's own
        // getTableName, not from the map, plus the distribute value when the engine is
        // distributed. The parameters include the key for the where clause.
        for (int i = 0; i < objs.length; i++) {
            if (!doRequireUpdate(engine, objs[i])) {
                continue;
            }
            String tableName = objs[i].getTableName();
            if (isDist)
                tableName = tableName + objs[i].getDistributeValue();
            String sql = getUpdateSql(engine, objs[i], tableName, true);
            Object[] params = getUpdateParams(engine, objs[i], true);
            obj.add(sql, params);
        }

        for(Entry<String, Object[][]> e : obj.get().entrySet()) {
            Object[][] params = e.getValue();
            String sql = e.getKey();
            engine.execute(sql, params);
        }
        obj.clear();
    }

    public void handleUpdate(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Same construction as the batch form, executed at once. An entity with nothing to set is
        // left untouched.
        if (!doRequireUpdate(engine, obj)) {
            return;
        }
        String tableName = obj.getTableName();
        if (engine.isDistribute) {
            tableName = tableName + obj.getDistributeValue();
        }
        String sql = getUpdateSql(engine, obj, tableName, true);
        Object[] params = getUpdateParams(engine, obj, true);

        engine.execute(sql, params);
    }

    private String getUpdateExSql(PersistentEngine engine, EntityObject obj, boolean batch, boolean isDistribute)
            throws ChainException{
        // Builds an Oracle PL/SQL upsert block. It holds an optional declare, then begin, and an
        // inner block that selects 1 by key for update nowait. Next come the update by key and, if
        // sql%rowcount = 0, the param SQL and the insert, closed by end if; end;. Placeholders
        // come as the key for the select, then the SET values and the key for the update, then the
        // insert values. handleUpdateEx fills its array in that order.
        StringBuilder sb = new StringBuilder(512);

        String declareSql = getCreateDeclareSql(engine, obj);
        if ((declareSql != null) && (declareSql.trim().length() > 0)) {
            sb.append("declare ");
            sb.append(declareSql);
        }

        String tableName = getTableName(obj);
        if (isDistribute) {
            tableName = tableName + obj.getDistributeValue();
        }
        // The block first locks the row with select ... for update nowait. No row means it goes on
        // to the update. Any other error, including a row already locked, is raised to the caller,
        // and neither update nor insert runs. If the update changes no rows (sql%rowcount = 0),
        // the insert runs.
        sb.append(" begin ");
        sb.append("   declare n_i number;");
        sb.append("    begin ");
        sb.append("     select 1 into n_i from ");
        sb.append(tableName);
        sb.append(" where ");
        sb.append(getUpdateKeySql(engine, obj));
        sb.append(" for update nowait;");
        sb.append(" exception  ");
        sb.append(" when no_data_found then null;");
        sb.append(" when others then  ");
        sb.append(" raise;");
        sb.append(" end; ");
        sb.append(" ");
        sb.append(getUpdateSql(engine, obj, tableName, true));
        sb.append("; ");
        sb.append(" if sql%rowcount = 0 then ");
        String paramsSql = getCreateParamSql(engine, obj, batch);
        if ((paramsSql != null) && (paramsSql.trim().length() > 0)) {
            sb.append(paramsSql);
        }
        sb.append(" insert into ");
        sb.append(tableName);
        sb.append("(");
        sb.append(getCreateFieldSql(engine, obj));
        sb.append(") ");
        String valueSql = getCreateValueSql(engine, obj);
        if (!doIsSelectCreateMode(engine, obj)) {
            sb.append("values(");
            sb.append(valueSql);
            sb.append(")");
        } else {
            sb.append(valueSql);
        }
        sb.append("; ");
        sb.append(" end if; end;");
        return sb.toString();
    }

    private String getUpdateExMySql(PersistentEngine engine, EntityObject obj, boolean isDistribute)
            throws ChainException{
        // Builds a MySQL upsert "insert into t(cols) values(...) ON DUPLICATE KEY update a=?,b=?".
        // It relies on getUpdateSql with whereFilter false starting with "update " and writing no
        // table or where. The parameters are therefore the insert values followed by the SET
        // values, with no key. The create declare and param hooks are not used here.
        String tableName = getTableName(obj);
        if (isDistribute) {
            tableName = tableName + obj.getDistributeValue();
        }

        StringBuilder sb = new StringBuilder(512);

        sb.append(" insert into ");
        sb.append(tableName);
        sb.append("(");
        sb.append(getCreateFieldSql(engine, obj));
        sb.append(") ");
        String valueSql = getCreateValueSql(engine, obj);
        if (!doIsSelectCreateMode(engine, obj)) {
            sb.append("values(");
            sb.append(valueSql);
            sb.append(")");
        } else {
            sb.append(valueSql);
        }
        sb.append(" ON DUPLICATE KEY ");
        sb.append(getUpdateSql(engine, obj, tableName, false));

        return sb.toString();
    }

    public void handleUpdateEx(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Upserts one entity. With nothing to set it falls back to handleCreate. MySQL runs the
        // update first and inserts only when execute reports no affected row. Oracle sends the
        // single PL/SQL block from getUpdateExSql. Any other database type does nothing.
        String driverType = engine.getDatabaseType();
        if (!doRequireUpdate(engine, obj)) {
            handleCreate(engine, obj);
            return;
        }
        if (obj.getAttrs().isEmpty()) {
            handleUpdate(engine, obj);
            return;
        }
        if (driverType != null && "mysql".equals(driverType)) {
            String tableName = obj.getTableName();
            if (engine.isDistribute) {
                tableName = tableName + obj.getDistributeValue();
            }
            Object[] updateParams = getUpdateParams(engine, obj, true);
            String updatesql = getUpdateSql(engine, obj, tableName, true);
            // Relies on engine.execute returning the affected row count; 0 leads to the insert,
            // and its parameters are handed to setCreateParams.
            if (engine.execute(updatesql, updateParams) == 0) {
                Object[] createParams = getCreateParams(engine, obj, false);
                String insertsql = getCreateSql(engine, obj, false, engine.isDistribute);
                engine.execute(insertsql, createParams);
                setCreateParams(engine, obj, createParams);
            }
        }
        else if (driverType != null && "oracle".equals(driverType)) {
            // createParams is built first, so an entity with no ID gets its GUID before the key
            // parameters are read; without that, keyParams would be null.
            Object[] createParams = getCreateParams(engine, obj, false);
            Object[] keyParams = getUpdateKeyParams(engine, obj);
            Object[] updateParams = getUpdateParams(engine, obj, true);
            // Layout: [key] [SET values, key] [insert values]. Example: an ID, two attributes and
            // the id column give 1 + 3 + 3 = 7 parameters.
            Object[] params = new Object[keyParams.length + updateParams.length + createParams.length];
            String sql = getUpdateExSql(engine, obj, false, engine.isDistribute);
            for (int i = 0; i < keyParams.length; i++) {
                params[i] = keyParams[i];
            }
            for (int i = 0; i < updateParams.length; i++) {
                params[i + keyParams.length] = updateParams[i];
            }
            for (int i = 0; i < createParams.length; i++) {
                params[i + keyParams.length + updateParams.length] = createParams[i];
            }
            engine.execute(sql, params);
            setCreateParams(engine, obj, createParams);
        }
    }

    public void handleUpdateEx(PersistentEngine engine, EntityObject[] objs)
            throws ChainException{
        // Each entity becomes an insert, an upsert or a plain keyed update, and entities whose SQL
        // texts match share one execution. MySQL uses the single ON DUPLICATE KEY statement here
        // rather than the update-then-insert pair of the single form.
        BatchObject obj = new BatchObject();
        String driverType = engine.getDatabaseType();
        boolean isMysql = "mysql".equals(driverType);
        boolean isOracle = "oracle".equals(driverType);
        boolean isDist = engine.isDistribute;
        for (int i = 0; i < objs.length; i++) {
            String sql;
            Object[] params;
            // As in the single form: nothing to update creates, and no attributes only updates.
            if (!doRequireUpdate(engine, objs[i])) {
                if (objs[i].getAttrs().isEmpty())
                    continue;
                sql = getCreateSql(engine, objs[i], true, isDist);
                params = getCreateParams(engine, objs[i], true);
            }
            else {
                if (!objs[i].getAttrs().isEmpty()) {
                    // Built before the type branch so any GUID it assigns is in place when the
                    // Oracle key parameters are read. This also happens for entities that the last
                    // branch skips.
                    Object[] createParams = getCreateParams(engine, objs[i], true);
                    if (isOracle)
                    {
                        Object[] updateParams = getUpdateParams(engine, objs[i], true);
                        Object[] keyParams = getUpdateKeyParams(engine, objs[i]);
                        sql = getUpdateExSql(engine, objs[i], true, isDist);
                        params = new Object[keyParams.length + updateParams.length + createParams.length];
                        for (int j = 0; j < keyParams.length; j++)
                        {
                            params[j] = keyParams[j];
                        }
                        for (int j = 0; j < updateParams.length; j++) {
                            params[j + keyParams.length] = updateParams[j];
                        }
                        for (int j = 0; j < createParams.length; j++) {
                            params[j + keyParams.length + updateParams.length] = createParams[j];
                        }
                    }
                    else if (isMysql)
                    {
                        // No key here: the ON DUPLICATE KEY update has no where clause, and MySQL
                        // matches the row by the table's unique keys.
                        Object[] updateParams = getUpdateParams(engine, objs[i], false);
                        sql = getUpdateExMySql(engine, objs[i], isDist);
                        params = new Object[createParams.length + updateParams.length];
                        for (int j = 0; j < createParams.length; j++) {
                            params[j] = createParams[j];
                        }
                        for (int j = 0; j < updateParams.length; j++) {
                            params[j + createParams.length] = updateParams[j];
                        }
                    } else {
                        // Like the single form, other database types do nothing.
                        continue;
                    }
                }
                else {
                    // An entity with something to set but no attributes to insert gets a plain
                    // keyed update, with the table name built as in handleUpdate.
                    String tableName = objs[i].getTableName();
                    if (isDist)
                        tableName = tableName + objs[i].getDistributeValue();
                    sql = getUpdateSql(engine, objs[i], tableName, true);
                    params = getUpdateParams(engine, objs[i], true);
                }
            }
            obj.add(sql, params);
        }
        for(Entry<String, Object[][]> e : obj.get().entrySet()) {
            Object[][] params = e.getValue();
            String sql = e.getKey();
            engine.execute(sql, params);
        }
        obj.clear();
    }

    protected String getDeleteKeySql(PersistentEngine engine, EntityObject obj)
    {
        return doGetKeySql(engine, obj);
    }

    protected Object[] getDeleteKeyParams(PersistentEngine engine, EntityObject obj)
    {
        return doGetKeyParams(engine, obj);
    }

    private String getDeleteSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Example: "delete from user where id=? ". The table comes from the map, with the
        // distribute value appended when distributed, whereas updates use the entity's own table
        // name.
        StringBuilder sb = new StringBuilder(128);
        sb.append("delete from ");
        sb.append(getTableName(obj));
        if (engine.isDistribute) {
            sb.append(obj.getDistributeValue());
        }
        sb.append(" where ");
        sb.append(getDeleteKeySql(engine, obj));
        return sb.toString();
    }

    public void handleDelete(PersistentEngine engine, EntityObject[] objs)
            throws ChainException{
        BatchObject obj = new BatchObject();
        // Every entity is deleted, with no check for an ID or attributes. Entities of one table
        // produce the same SQL, so they normally run as one execution with one key array each.
        for (int i = 0; i < objs.length; i++) {
            String sql = getDeleteSql(engine, objs[i]);
            Object[] params = getDeleteKeyParams(engine, objs[i]);
            obj.add(sql, params);
        }

        for(Entry<String, Object[][]> e : obj.get().entrySet()) {
            Object[][] params = e.getValue();
            String sql = e.getKey();
            engine.execute(sql, params);
        }
        obj.clear();
    }

    public void handleDelete(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        String sql = getDeleteSql(engine, obj);
        Object[] params = getDeleteKeyParams(engine, obj);

        engine.execute(sql, params);
    }

    protected String getLoadKeySql(PersistentEngine engine, EntityObject obj)
    {
        return doGetKeySql(engine, obj);
    }

    protected Object[] getLoadKeyParams(PersistentEngine engine, EntityObject obj)
    {
        return doGetKeyParams(engine, obj);
    }

    /**
     * With no key the key SQL is null, and the query matches no row.
     */
    private String doGetSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // The key condition comes from doGetKeySql, so the row is looked up by the id column and
        // the distributed table when the engine is distributed.
        String filterSql = getLoadKeySql(engine, obj);
        StringBuilder sb = new StringBuilder(128);
        sb.append(" select * from ");
        sb.append(getTableName(obj));
        if (engine.isDistribute) {
            sb.append(obj.getDistributeValue());
        }

        if ((filterSql != null) && (filterSql.trim().length() > 0)) {
            sb.append(" where ");
            sb.append(filterSql);
        }
        else {
            sb.append(" where 1=0");
        }
        return sb.toString();
    }

    public boolean handleLoad(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Loads by key: the first returned entity is passed to obj.clone, and the result says
        // whether any row was found. By default getParams passes the key parameters through
        // unchanged.
        String sql = doGetSql(engine, obj);
        Object[] params = getParams(engine, obj.getClass(), getLoadKeyParams(engine, obj));
        EntityObject[] objects = doHandleLoad(engine, obj.getClass(), sql, params);
        if ((objects != null) && (objects.length > 0)) {
            obj.clone(objects[0]);
            return true;
        }
        return false;
    }

    protected String doGetSql(PersistentEngine engine, EntityObject obj, String fieldSql)
            throws ChainException{
        // Query by example. With an ID the where clause is the id column alone. Otherwise every
        // attribute becomes an equality joined by and, e.g. a name and a Date give "name=? and
        // born=to_date(?,'YYYY-MM-DD HH24:MI:SS')". The Oracle conversion functions are used
        // whatever the database type, and no distribute value is appended.
        StringBuilder sb = new StringBuilder(512);

        sb.append(" select ");
        sb.append(fieldSql);
        sb.append(" from ");
        sb.append(getTableName(obj));

        sb.append(" where ");
        if (obj.getID() != null) {
            sb.append(getMapName(obj, "id"));
            sb.append("=?");
        }
        else {
            Map attrs = obj.getAttrs();
            Object[] names = attrs.keySet().toArray();
            Object[] values = attrs.values().toArray();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(" and ");
                }
                sb.append(getMapName(obj, (String)names[i]));
                if (values[i] instanceof Timestamp) {
                    sb.append("=to_timestamp(?,'YYYY-MM-DD HH24:MI:SS.FF')");
                }
                else if (values[i] instanceof Date)
                    sb.append("=to_date(?,'YYYY-MM-DD HH24:MI:SS')");
                else {
                    sb.append("=?");
                }
            }
        }
        return sb.toString();
    }

    protected Object[] doGetParams(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Matches the where clause of doGetSql: the ID alone, or each attribute value in the same
        // order with dates formatted for to_timestamp and to_date. Unlike the create and update
        // parameters, byte[] values are not wrapped in BlobField.
        Object[] result;
        if (obj.getID() != null) {
            result = new Object[1];
            result[0] = obj.getID();
            return result;
        }
        Map attrs = obj.getAttrs();
        Object[] values = attrs.values().toArray();
        result = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Timestamp) {
                DateFormat formatterS = formatterSTL.get();
                result[i] = formatterS.format((Timestamp)values[i]);
            } else if (values[i] instanceof Date) {
                DateFormat formatter = formatterTL.get();
                result[i] = formatter.format((Date)values[i]);
            }
            else {
                result[i] = values[i];
            }
        }
        return result;
    }

    public String getIDSql(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Selects only the id column under the entity's example filter; pair it with
        // getParams(engine, obj) for the parameters.
        return getSql(engine, obj, getMapName(obj, "id"));
    }

    public String getSql(PersistentEngine engine, EntityObject obj, String fieldSql)
            throws ChainException{
        return doGetSql(engine, obj, fieldSql);
    }

    public Object[] getParams(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        return doGetParams(engine, obj);
    }

    public String getSql(PersistentEngine engine, Class objClass, String filterSql, SortOption[] options)
            throws ChainException
    {
        return doGetSql(engine, objClass, "*", filterSql, options);
    }

    public final String getSql(PersistentEngine engine, Class objClass, String filterSql, SortOption[] options, String[] attrs)
            throws ChainException{
        // Each select item is the mapped column, a space and the property name, so columns come
        // back labelled with property names. Example: attrs name and age give two "column
        // property" pairs. A null or empty array selects *.
        String fieldSql;
        if (attrs == null) {
            fieldSql = "*";
        } else {
            StringBuilder sb = new StringBuilder(512);
            for (int i = 0; i < attrs.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(getMapName(objClass, attrs[i]));
                sb.append(" ");
                sb.append(attrs[i]);
            }
            fieldSql = sb.toString();
            if (fieldSql.length() == 0) {
                fieldSql = "*";
            }
        }
        return getSql(engine, objClass, filterSql, options, fieldSql);
    }

    public final String getSql(PersistentEngine engine, Class objClass, String filterSql, SortOption[] options, String fieldSql)
            throws ChainException
    {
        return doGetSql(engine, objClass, fieldSql, filterSql, options);
    }

    public Object[] getParams(PersistentEngine engine, Class objClass, Object[] filterParams)
            throws ChainException{
        return doGetParams(engine, objClass, filterParams);
    }

    public EntityObject[] handleLoad(PersistentEngine engine, Class objClass, String filterSql, Object[] filterParams, SortOption[] options, boolean isLoadChild)
            throws ChainException
    {
        // Loads every row that matches filterSql, sorted by options; filterParams must line up
        // with the placeholders in filterSql.
        String sql = getSql(engine, objClass, filterSql, options);
        Object[] params = getParams(engine, objClass, filterParams);
        return doHandleLoad(engine, objClass, sql, params);
    }

    protected EntityObject[] doHandleLoad(PersistentEngine engine, Class objClass, String sql, Object[] params)
            throws ChainException{
        // Runs the query and turns each row into a new entity. The array has the runtime type
        // objClass and one slot per row, each row's class comes from doGetObjectClass, and each
        // non-null column is stored under the property name the map gives for it. Null columns
        // leave the attribute absent.
        CachedRowSet rs = (CachedRowSet)engine.executeQuery(sql, params);
        // The cast needs engine.executeQuery to return a CachedRowSet; its row count sizes the
        // array before iteration starts.
        EntityObject[] objects = (EntityObject[])Array.newInstance(objClass, rs.getRowCount());
        try {
            int i = 0;
            while (rs.next()) {
                EntityObject object = doGetObject(doGetObjectClass(objClass, rs));
                ResultSetMetaData data = rs.getMetaData();
                for (int j = 1; j <= data.getColumnCount(); j++) {
                    if (rs.getObject(j) != null)
                    {
                        String mapName = data.getColumnName(j);
                        Object attrValue = rs.getObject(j);
                        if (attrValue instanceof Blob)
                        {
                            Blob b = (Blob)attrValue;
                            // Reads the whole Blob into a byte[] starting at position 1, the first
                            // byte in JDBC.
                            attrValue = b.getBytes(1L, (int)b.length());
                        }

                        // Property names are looked up on objClass, not on the class chosen for
                        // the row.
                        object.setAttr(doGetPropName(objClass, mapName), attrValue);
                    }
                }

                // Runs the per-entity hook after all columns are set, so the default can move the
                // id attribute into the ID field.
                doHandleLoad(engine, object);
                objects[i] = object;
                i++;
            }
        }
        catch (SQLException e)
        {
            throw new ChainException(e);
        }
        return objects;
    }

    protected void doHandleLoad(PersistentEngine engine, EntityObject obj)
            throws ChainException{
        // Moves the loaded "id" attribute into the ID field and removes it. The id then never sits
        // among the attributes, so it stays out of later SET lists and column lists.
        obj.setID(obj.getStrAttr("id"));
        obj.removeAttr("id");
    }

    protected Class doGetObjectClass(Class cls, ResultSet rs)
            throws ChainException{
        // Hook for choosing a concrete class per row, for example from a column in rs; the default
        // uses the requested class. A returned class must be assignable to objClass, or storing
        // the entity in the array fails.
        return cls;
    }
}
