/*
 * Pairs one object kind string with one Class; both fields are set only in the constructor and
 * exposed through getters.
 */
package com.ls.pf.base.common.persistence.engine;

import java.io.Serializable;

/**
 * 对象ID与对象Class对应表类
 *
 */

public class ObjectKind implements Serializable {
    private String objKind;

    private Class objClass;

    public ObjectKind(String objKind, Class objClass) {
        this.objKind = objKind;
        this.objClass = objClass;
    }

    public String getObjectKind() {
        return objKind;
    }

    public Class getObjectClass() {
        return objClass;
    }

}
