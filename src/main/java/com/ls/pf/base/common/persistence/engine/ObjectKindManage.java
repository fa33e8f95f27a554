/*
 * Keeps a two-way lookup between kind strings and classes. registerClass stores one ObjectKind
 * under both keys, and each getter returns null for an unknown key.
 */
package com.ls.pf.base.common.persistence.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 对象ID与对象Class对应表
 *
 */

public class ObjectKindManage implements Serializable {

    private Map kindMap = new HashMap();

    private Map classMap = new HashMap();

    public ObjectKindManage() {
    }

    /**
     * Registering an existing key replaces only that map's entry, so the previous partner can
     * still map back to this key through the other map.
     */
    public void registerClass(String objKind, Class objClass) {
        ObjectKind kind = new ObjectKind(objKind, objClass);
        kindMap.put(objKind, kind);
        classMap.put(objClass, kind);
    }

    public Class getObjectClass(String objKind) {
        ObjectKind kind = (ObjectKind) kindMap.get(objKind);
        if (kind == null) {
            return null;
        }
        return kind.getObjectClass();
    }

    public String getObjectKind(Class objClass) {
        ObjectKind kind = (ObjectKind) classMap.get(objClass);
        if (kind == null) {
            return null;
        }
        return kind.getObjectKind();
    }
}
