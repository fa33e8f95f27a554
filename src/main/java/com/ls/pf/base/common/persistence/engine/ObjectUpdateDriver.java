package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.io.Serializable;

/**
 * 对象更新过程控制基类
 *
 */

public abstract class ObjectUpdateDriver implements Serializable {

    /**
     * 对象类
     */

    private Class objClass;

    /**
     * 构造器
     */
    public ObjectUpdateDriver() {
        super();
    }

    /**
     * 设置对象类
     *
     * @param clazz
     *            Class
     */
    public void setObjectClass(Class clazz) {
        // The class is set after construction, not by the constructor, so getObjectClass returns
        // null until this is called.
        this.objClass = clazz;
    }

    /**
     * 获得对象类
     *
     * @return 对象类
     */
    protected Class getObjectClass() {
        // Subclasses read the class given to setObjectClass; the result is null if it was never
        // set.
        return objClass;
    }

    /**
     * 创建对象之前的处理
     *
     * @param engine
     *            PersistentEngine
     * @param obj
     *            EntityObject
     * @throws ChainException
     */
    protected abstract void beforeHandleCreate(PersistentEngine engine,
            EntityObject obj) throws ChainException;

    /**
     * 更新对象之前的处理
     *
     * @param engine
     *            PersistentEngine
     * @param obj
     *            EntityObject
     * @throws ChainException
     */
    protected abstract void beforeHandleUpdate(PersistentEngine engine,
            EntityObject obj) throws ChainException;

    /**
     * 扩展更新对象之前的处理
     *
     * @param engine
     *            PersistentEngine
     * @param obj
     *            EntityObject
     * @throws ChainException
     */
    protected abstract void beforeHandleUpdateEx(PersistentEngine engine,
            EntityObject obj) throws ChainException;

    /**
     * 删除对象之前处理
     *
     * @param engine
     *            PersistentEngine
     * @param obj
     *            EntityObject
     * @throws ChainException
     */
    protected abstract void beforeHandleDelete(PersistentEngine engine,
            EntityObject obj) throws ChainException;

    /**
     * 创建对象之后的处理
     *
     * @param engine
     *            PersistentEngine
     * @param obj
     *            EntityObject
     * @throws ChainException
     */
    protected abstract void afterHandleCreate(PersistentEngine engine,
            EntityObject obj) throws ChainException;

    /**
     * 更新对象之后的处理
     *
     * @param engine
     *            PersistentEngine
     * @param obj
     *            EntityObject
     * @throws ChainException
     */
    protected abstract void afterHandleUpdate(PersistentEngine engine,
            EntityObject obj) throws ChainException;

    /**
     * 扩展更新对象之后的处理
     *
     * @param engine
     *            PersistentEngine
     * @param obj
     *            EntityObject
     * @throws ChainException
     */
    protected abstract void afterHandleUpdateEx(PersistentEngine engine,
            EntityObject obj) throws ChainException;

    /**
     * 删除对象之后处理
     *
     * @param engine
     *            PersistentEngine
     * @param obj
     *            EntityObject
     * @throws ChainException
     */
    protected abstract void afterHandleDelete(PersistentEngine engine,
            EntityObject obj) throws ChainException;

}
