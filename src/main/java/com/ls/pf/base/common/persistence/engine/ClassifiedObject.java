/*
 * A nested tree node that also records its kind, a string set only through the protected setKind
 * and copied by clone.
 */
package com.ls.pf.base.common.persistence.engine;

import java.io.Serializable;

/**
 * 分类节点
 *
 */

public abstract class ClassifiedObject extends NestedObject implements Serializable {

    private String kind;

    public ClassifiedObject() {

    }

    public ClassifiedObject(ClassifiedObject parent) {
        super(parent);
    }

    public ClassifiedObject(String id) {
        super(id);
    }

    public ClassifiedObject(String id, ClassifiedObject parent) {
        super(id, parent);
    }

    public ClassifiedObject(long seq) {
        super(seq);
    }

    public ClassifiedObject(long seq, ClassifiedObject parent) {
        super(seq, parent);
    }

    /**
     * 获取节点类型
     *
     * @return
     */
    public String getKind() {
        return kind;
    }

    /**
     * 设置父节点
     *
     * @param parent
     */
    protected void setParent(ClassifiedObject parent) {
        // Narrows the inherited setParent so that only ClassifiedObject parents are accepted.
        super.setParent(parent);
    }

    /**
     * 设置节点类型
     *
     * @param kind
     */
    protected void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * 复制父节点不变，节点类型
     *
     * @param o
     *            被复制的对象
     */
    @Override
    public void clone(Object o) {
        super.clone(o);
        if (o instanceof ClassifiedObject) {
            ClassifiedObject cls = (ClassifiedObject) o;
            // Kind is copied only from another ClassifiedObject; any other source leaves it
            // unchanged.
            this.kind = cls.kind;
        }
    }
}
