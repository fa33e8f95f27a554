/*
 * Routes persistence work for entity objects to a PersistentDriver, held in one shared instance
 * per JVM. A driver is found by matching its registered name against the name of the object's
 * class or of one of its superclasses, and the result is cached per class. Create, update,
 * updateEx and delete wrap the driver call with before and after hooks from ObjectUpdateDriver
 * instances registered under the driver's name whose object class fits the entity. The batch
 * variants first group objects by driver so each driver gets one array call. Name mapping,
 * sequence, load and SQL-building methods simply delegate to the resolved driver.
 */
package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.common.persistence.engine.register.ObjectUpdateDriverRegister;
import com.ls.pf.base.utils.tools.exception.ChainException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentManage {
    /**
     * Groups entities under a string key and keeps insertion order within each key; the order of
     * keys follows HashMap and is unspecified.
     */
    class BatchObject {
        private Map<String, List<EntityObject>> map = new HashMap<>();

        public BatchObject() {
        }

        public void add(String key, EntityObject obj) {
            List<EntityObject> list = this.map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                this.map.put(key, list);
            }

            list.add(obj);
        }

        /**
         * Builds a fresh map of arrays, each sized to its list, so the result stays valid after
         * clear() empties the lists.
         */
        public Map<String, EntityObject[]> get() {
            HashMap<String, EntityObject[]> result = new HashMap<>();
            Iterator<Map.Entry<String, List<EntityObject>>> it = this.map.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, List<EntityObject>> entry = it.next();
                EntityObject[] objs = new EntityObject[entry.getValue().size()];
                result.put(entry.getKey(), entry.getValue().toArray(objs));
            }

            return result;
        }

        public void clear() {
            Iterator<List<EntityObject>> it = this.map.values().iterator();

            while (it.hasNext()) {
                List<EntityObject> list = it.next();
                list.clear();
            }

            this.map.clear();
        }
    }

    private static volatile PersistentManage instance = null;
    /**
     * Keyed by PersistentDriver.getName(). A driver registered under an existing name replaces the
     * earlier one. A concurrent map, since lookups read it without the lock that guards the writes.
     */
    private ConcurrentHashMap<String, PersistentDriver> driverTypMap;
    /**
     * Cache from a concrete class to the driver found for it or for an ancestor. Only successful
     * lookups are stored, and removePersistentDriver changes only driverTypMap, not this map.
     */
    private ConcurrentHashMap<Class, PersistentDriver> clsDriverTypMap;

    private PersistentManage() {
        this.driverTypMap = new ConcurrentHashMap<>();
        this.clsDriverTypMap = new ConcurrentHashMap<>();
    }

    /**
     * Keyed by the driver's own name, so a lookup by class succeeds only when that name equals the
     * name of the class or of one of its superclasses.
     */
    public synchronized void addPersistentDriver(PersistentDriver driver) {
        this.driverTypMap.put(driver.getName(), driver);
    }

    public synchronized void removePersistentDriver(PersistentDriver driver) {
        this.driverTypMap.remove(driver.getName());
    }

    /**
     * Double-checked locking on the volatile field: the outer null check skips the lock once the
     * instance exists, and the inner one stops two threads that both saw null from each building
     * an instance.
     */
    public static PersistentManage getInstance() {
        if (instance == null) {
            synchronized (PersistentManage.class) {
                if (instance == null) {
                    instance = new PersistentManage();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null for an unknown name; the map lookup itself throws nothing.
     */
    protected PersistentDriver getPersistentDriver(String name) throws ChainException {
        return this.driverTypMap.get(name);
    }

    /**
     * Takes the update drivers registered under the persistence driver's name and keeps, in
     * registration order, those whose object class the entity is an instance of. A hook declared
     * for a superclass therefore also applies to a subclass entity.
     */
    private ObjectUpdateDriver[] getObjectUpdateDriver(String typeName, EntityObject obj) throws ChainException {
        ObjectUpdateDriver[] updates = ObjectUpdateDriverRegister.getObjectUpdateDrivers(typeName);
        ArrayList<ObjectUpdateDriver> list = new ArrayList<>();

        for (int i = 0; i < updates.length; ++i) {
            if (updates[i].getObjectClass().isInstance(obj)) {
                list.add(updates[i]);
            }
        }

        ObjectUpdateDriver[] result = new ObjectUpdateDriver[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Tries cls first, then each superclass up to Object. Example: with B extends A and a driver
     * named after A's class name, the lookup for B misses, the one for A hits, and B is then
     * cached to that driver. With no match, null is returned and nothing is cached, so the next
     * call walks the hierarchy again.
     */
    private PersistentDriver getPersistentDriver(Class cls) {
        PersistentDriver driver = this.clsDriverTypMap.get(cls);
        if (driver == null) {
            Class current = cls;

            // walk up the class hierarchy until a registered driver is found
            while (true) {
                if (current == null) {
                    break;
                }

                try {
                    driver = this.getPersistentDriver(current.getName());
                } catch (Exception e) {
                }

                if (driver != null) {
                    break;
                }

                current = current.getSuperclass();
            }

            if (driver != null) {
                this.clsDriverTypMap.put(cls, driver);
            }

            return driver;
        } else {
            return driver;
        }
    }

    /**
     * The mapping and sequence methods from here resolve the driver from the given class, or from
     * the entity's runtime class, and delegate to it unchanged.
     */
    public String getTableName(Class cls) {
        return this.getPersistentDriver(cls).getTableName(cls);
    }

    public String getCacheSeqValue(Class cls) {
        return this.getPersistentDriver(cls).getCacheSeqValue(cls);
    }

    public String getNoCacheSeqValue(Class cls) {
        return this.getPersistentDriver(cls).getNoCacheSeqValue(cls);
    }

    public String getMapName(Class cls, String propName) {
        return this.getPersistentDriver(cls).getMapName(cls, propName);
    }

    public String getPropName(Class cls, String mapName) {
        return this.getPersistentDriver(cls).getPropName(cls, mapName);
    }

    public String getTableName(EntityObject obj) {
        return this.getPersistentDriver(obj.getClass()).getTableName(obj);
    }

    public String getCacheSeqValue(EntityObject obj) {
        return this.getPersistentDriver(obj.getClass()).getCacheSeqValue(obj);
    }

    public String getNoCacheSeqValue(EntityObject obj) {
        return this.getPersistentDriver(obj.getClass()).getNoCacheSeqValue(obj);
    }

    public String getMapName(EntityObject obj, String propName) {
        return this.getPersistentDriver(obj.getClass()).getMapName(obj, propName);
    }

    public String getPropName(EntityObject obj, String mapName) {
        return this.getPersistentDriver(obj.getClass()).getPropName(obj, mapName);
    }

    protected boolean isStoredAttr(EntityObject obj, String propName) {
        return this.getPersistentDriver(obj.getClass()).isStoredAttr(obj, propName);
    }

    /**
     * Joins the driver name and the driver's stamp parts with commas. For example, name "N" and
     * stamp {"id","title"} give "N,id,title", and an empty stamp gives just "N".
     */
    public String getStamp(EntityObject obj) {
        PersistentDriver driver = this.getPersistentDriver(obj.getClass());
        String[] stamp = driver.getStamp(obj);
        StringBuilder sb = new StringBuilder(256);
        sb.append(driver.getName());

        for (int i = 0; i < stamp.length; ++i) {
            sb.append(",");
            sb.append(stamp[i]);
        }

        return sb.toString();
    }

    /**
     * Objects are grouped by driver. For each group, every object's before hooks run, then one
     * driver call handles the whole array, then every object's after hooks run. Groups are
     * processed in HashMap order, which can differ from the input order, but input order is kept
     * within a group. An empty array makes no driver calls.
     */
    public void handleCreate(PersistentEngine engine, EntityObject[] objs) throws ChainException {
        BatchObject batch = new BatchObject();

        int j;
        // group the objects by persistent driver name
        for (int i = 0; i < objs.length; ++i) {
            PersistentDriver driver = this.getPersistentDriver(objs[i].getClass());
            batch.add(driver.getName(), objs[i]);
        }

        Iterator<Map.Entry<String, EntityObject[]>> it = batch.get().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, EntityObject[]> entry = it.next();
            // The key came from driver.getName(), so the lookup by name returns the driver
            // registered under it.
            PersistentDriver driver = this.getPersistentDriver(entry.getKey());
            // From here on, objs is the group's own array, not the caller's.
            objs = entry.getValue();

            int i;
            ObjectUpdateDriver[] drivers;
            for (j = 0; j < objs.length; ++j) {
                // Hooks are found per object, because each object's runtime class decides which
                // update drivers apply.
                drivers = this.getObjectUpdateDriver(driver.getName(), objs[j]);

                for (i = 0; i < drivers.length; ++i) {
                    drivers[i].beforeHandleCreate(engine, objs[j]);
                }
            }

            // If a before hook throws, neither this call nor any after hook runs for this group,
            // while the groups already handled keep their changes.
            driver.handleCreate(engine, objs);

            for (j = 0; j < objs.length; ++j) {
                drivers = this.getObjectUpdateDriver(driver.getName(), objs[j]);

                for (i = 0; i < drivers.length; ++i) {
                    drivers[i].afterHandleCreate(engine, objs[j]);
                }
            }
        }

        // Empties the grouping lists; the arrays passed to the drivers were separate copies and
        // are not affected.
        batch.clear();
    }

    /**
     * Single-object create with the same hook order as the batch path: before hooks, then the
     * driver call, then after hooks.
     */
    public void handleCreate(PersistentEngine engine, EntityObject obj) throws ChainException {
        PersistentDriver driver = this.getPersistentDriver(obj.getClass());
        ObjectUpdateDriver[] drivers = this.getObjectUpdateDriver(driver.getName(), obj);

        int i;
        for (i = 0; i < drivers.length; ++i) {
            drivers[i].beforeHandleCreate(engine, obj);
        }

        driver.handleCreate(engine, obj);

        for (i = 0; i < drivers.length; ++i) {
            drivers[i].afterHandleCreate(engine, obj);
        }

    }

    /**
     * Follows the same group, before, driver and after flow as the batch handleCreate, using the
     * update hooks and driver method.
     */
    public void handleUpdate(PersistentEngine engine, EntityObject[] objs) throws ChainException {
        BatchObject batch = new BatchObject();

        int j;
        for (int i = 0; i < objs.length; ++i) {
            PersistentDriver driver = this.getPersistentDriver(objs[i].getClass());
            batch.add(driver.getName(), objs[i]);
        }

        Iterator<Map.Entry<String, EntityObject[]>> it = batch.get().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, EntityObject[]> entry = it.next();
            PersistentDriver driver = this.getPersistentDriver(entry.getKey());
            objs = entry.getValue();

            int i;
            ObjectUpdateDriver[] drivers;
            for (j = 0; j < objs.length; ++j) {
                drivers = this.getObjectUpdateDriver(driver.getName(), objs[j]);

                for (i = 0; i < drivers.length; ++i) {
                    drivers[i].beforeHandleUpdate(engine, objs[j]);
                }
            }

            driver.handleUpdate(engine, objs);

            for (j = 0; j < objs.length; ++j) {
                drivers = this.getObjectUpdateDriver(driver.getName(), objs[j]);

                for (i = 0; i < drivers.length; ++i) {
                    drivers[i].afterHandleUpdate(engine, objs[j]);
                }
            }
        }

        batch.clear();
    }

    /**
     * Single-object counterpart of the batch update, with the same hook ordering.
     */
    public void handleUpdate(PersistentEngine engine, EntityObject obj) throws ChainException {
        PersistentDriver driver = this.getPersistentDriver(obj.getClass());
        ObjectUpdateDriver[] drivers = this.getObjectUpdateDriver(driver.getName(), obj);

        int i;
        for (i = 0; i < drivers.length; ++i) {
            drivers[i].beforeHandleUpdate(engine, obj);
        }

        driver.handleUpdate(engine, obj);

        for (i = 0; i < drivers.length; ++i) {
            drivers[i].afterHandleUpdate(engine, obj);
        }

    }

    /**
     * Wraps the call like handleUpdate does, but goes through the Ex variants of the hooks and of
     * the driver method.
     */
    public void handleUpdateEx(PersistentEngine engine, EntityObject obj) throws ChainException {
        PersistentDriver driver = this.getPersistentDriver(obj.getClass());
        ObjectUpdateDriver[] drivers = this.getObjectUpdateDriver(driver.getName(), obj);

        int i;
        for (i = 0; i < drivers.length; ++i) {
            drivers[i].beforeHandleUpdateEx(engine, obj);
        }

        driver.handleUpdateEx(engine, obj);

        for (i = 0; i < drivers.length; ++i) {
            drivers[i].afterHandleUpdateEx(engine, obj);
        }

    }

    /**
     * Follows the batch grouping flow of handleCreate, using the Ex update hooks and driver
     * method.
     */
    public void handleUpdateEx(PersistentEngine engine, EntityObject[] objs) throws ChainException {
        BatchObject batch = new BatchObject();

        int j;
        for (int i = 0; i < objs.length; ++i) {
            PersistentDriver driver = this.getPersistentDriver(objs[i].getClass());
            batch.add(driver.getName(), objs[i]);
        }

        Iterator<Map.Entry<String, EntityObject[]>> it = batch.get().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, EntityObject[]> entry = it.next();
            PersistentDriver driver = this.getPersistentDriver(entry.getKey());
            objs = entry.getValue();

            int i;
            ObjectUpdateDriver[] drivers;
            for (j = 0; j < objs.length; ++j) {
                drivers = this.getObjectUpdateDriver(driver.getName(), objs[j]);

                for (i = 0; i < drivers.length; ++i) {
                    drivers[i].beforeHandleUpdateEx(engine, objs[j]);
                }
            }

            driver.handleUpdateEx(engine, objs);

            for (j = 0; j < objs.length; ++j) {
                drivers = this.getObjectUpdateDriver(driver.getName(), objs[j]);

                for (i = 0; i < drivers.length; ++i) {
                    drivers[i].afterHandleUpdateEx(engine, objs[j]);
                }
            }
        }

        batch.clear();
    }

    /**
     * Follows the batch grouping flow of handleCreate; before hooks see each object before its
     * group is passed to the driver's delete.
     */
    public void handleDelete(PersistentEngine engine, EntityObject[] objs) throws ChainException {
        BatchObject batch = new BatchObject();

        int j;
        for (int i = 0; i < objs.length; ++i) {
            PersistentDriver driver = this.getPersistentDriver(objs[i].getClass());
            batch.add(driver.getName(), objs[i]);
        }

        Iterator<Map.Entry<String, EntityObject[]>> it = batch.get().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, EntityObject[]> entry = it.next();
            PersistentDriver driver = this.getPersistentDriver(entry.getKey());
            objs = entry.getValue();

            int i;
            ObjectUpdateDriver[] drivers;
            for (j = 0; j < objs.length; ++j) {
                drivers = this.getObjectUpdateDriver(driver.getName(), objs[j]);

                for (i = 0; i < drivers.length; ++i) {
                    drivers[i].beforeHandleDelete(engine, objs[j]);
                }
            }

            driver.handleDelete(engine, objs);

            for (j = 0; j < objs.length; ++j) {
                drivers = this.getObjectUpdateDriver(driver.getName(), objs[j]);

                for (i = 0; i < drivers.length; ++i) {
                    drivers[i].afterHandleDelete(engine, objs[j]);
                }
            }
        }

        batch.clear();
    }

    /**
     * Single-object delete, with before hooks, the driver call and after hooks in that order.
     */
    public void handleDelete(PersistentEngine engine, EntityObject obj) throws ChainException {
        PersistentDriver driver = this.getPersistentDriver(obj.getClass());
        ObjectUpdateDriver[] drivers = this.getObjectUpdateDriver(driver.getName(), obj);

        int i;
        for (i = 0; i < drivers.length; ++i) {
            drivers[i].beforeHandleDelete(engine, obj);
        }

        driver.handleDelete(engine, obj);

        for (i = 0; i < drivers.length; ++i) {
            drivers[i].afterHandleDelete(engine, obj);
        }

    }

    /**
     * Loads run no update hooks; the driver alone fills the entity and returns its result.
     */
    public boolean handleLoad(PersistentEngine engine, EntityObject obj) throws ChainException {
        return this.getPersistentDriver(obj.getClass()).handleLoad(engine, obj);
    }

    /**
     * The driver is resolved from objClass, and every other argument is passed through unchanged.
     */
    public EntityObject[] handleLoad(PersistentEngine engine, Class objClass, String filterSql, Object[] filterParams, SortOption[] options, boolean isLoadChild) throws ChainException {
        return this.getPersistentDriver(objClass).handleLoad(engine, objClass, filterSql, filterParams, options, isLoadChild);
    }

    public String getIDSql(PersistentEngine engine, EntityObject obj) throws ChainException {
        // A null entity yields null without resolving a driver; the getSql and getParams overloads
        // that take an entity do the same.
        return obj == null ? null : this.getPersistentDriver(obj.getClass()).getIDSql(engine, obj);
    }

    public String getSql(PersistentEngine engine, EntityObject obj, String fieldSql) throws ChainException {
        return obj == null ? null : this.getPersistentDriver(obj.getClass()).getSql(engine, obj, fieldSql);
    }

    public String getSql(PersistentEngine engine, Class objClass, String filterSql, SortOption[] options) throws ChainException {
        return this.getPersistentDriver(objClass).getSql(engine, objClass, filterSql, options);
    }

    public String getSql(PersistentEngine engine, Class objClass, String filterSql, SortOption[] options, String[] propNames) throws ChainException {
        return this.getPersistentDriver(objClass).getSql(engine, objClass, filterSql, options, propNames);
    }

    public String getSql(PersistentEngine engine, Class objClass, String filterSql, SortOption[] options, String fieldSql) throws ChainException {
        return this.getPersistentDriver(objClass).getSql(engine, objClass, filterSql, options, fieldSql);
    }

    public Object[] getParams(PersistentEngine engine, EntityObject obj) throws ChainException {
        return obj == null ? null : this.getPersistentDriver(obj.getClass()).getParams(engine, obj);
    }

    public Object[] getParams(PersistentEngine engine, Class objClass, Object[] filterParams) throws ChainException {
        return this.getPersistentDriver(objClass).getParams(engine, objClass, filterParams);
    }

    /**
     * Each key SQL method has a matching params method, and both resolve the driver from the
     * entity's runtime class.
     */
    public String getCreateKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
        return this.getPersistentDriver(obj.getClass()).getCreateKeySql(engine, obj);
    }

    public Object[] getCreateKeyParams(PersistentEngine engine, EntityObject obj) {
        return this.getPersistentDriver(obj.getClass()).getCreateKeyParams(engine, obj);
    }

    public String getUpdateKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
        return this.getPersistentDriver(obj.getClass()).getUpdateKeySql(engine, obj);
    }

    public Object[] getUpdateKeyParams(PersistentEngine engine, EntityObject obj) {
        return this.getPersistentDriver(obj.getClass()).getUpdateKeyParams(engine, obj);
    }

    public String getDeleteKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
        return this.getPersistentDriver(obj.getClass()).getDeleteKeySql(engine, obj);
    }

    public Object[] getDeleteKeyParams(PersistentEngine engine, EntityObject obj) {
        return this.getPersistentDriver(obj.getClass()).getDeleteKeyParams(engine, obj);
    }

    public String getLoadKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
        return this.getPersistentDriver(obj.getClass()).getLoadKeySql(engine, obj);
    }

    public Object[] getLoadKeyParams(PersistentEngine engine, EntityObject obj) {
        return this.getPersistentDriver(obj.getClass()).getLoadKeyParams(engine, obj);
    }
}
