package com.ls.pf.base.common.persistence.engine;

import java.io.Serializable;

/**
 * 树型对象
 */
public abstract class NestedObject extends NamedObject implements Serializable
{
  /** 上级对象 */
  private transient NestedObject parent = null;

  /** 目标ID, 主要用于引用权限对象：parentID = 上级对象ID; targetID = 引用对象ID */
  private transient String targetID = null;

  /** 上级对象ID */
  private String parentID = null;

  /** 授权上级对象ID, 主要用于重构引用权限对象的上级结构(引用对象的父结点的ID) */
  private String grantID = null;

  /** 索引 */
  private long index;

  /** 树的路径 */
  private String path = null;

  /**
   * Construct method for persistence. <br>
   *
   */
  public NestedObject()
  {
  }

  /**
   * 给定上级对象的构造方法
   *
   * @param parent 上级对象
   * @PFUmlMethod name="NestedObject" visibility="0"
   */
  public NestedObject(NestedObject parent)
  {
    setParent(parent);
  }

  /**
   * 给定GUID的构造函数
   *
   * @param id String ID
   */
  public NestedObject(String id)
  {
    super(id);
  }

  /**
   * 给定ID和上级对象的构造方法
   *
   * @param id String ID
   * @param parent com.ls.pf.base.common.persistence.engine.NestedObject 上级对象
   * @PFUmlMethod name="NestedObject" visibility="0"
   */
  public NestedObject(String id, NestedObject parent)
  {
    super(id);
    setParent(parent);
  }

  /**
   * 给予序列ID构造方法
   *
   * @param seq long 序列ID
   * @PFUmlMethod name="NestedObject" visibility="0" param="seq"
   */
  protected NestedObject(long seq)
  {
    super(seq);
  }

  /**
   * 给予序列ID构造方法
   *
   * @param seq long 序列ID
   * @param parent com.ls.pf.base.common.persistence.engine.NestedObject 上级对象
   * @PFUmlMethod name="NestedObject" visibility="0" param="seq"
   */
  public NestedObject(long seq, NestedObject parent)
  {
    super(seq);
    setParent(parent);
  }

  /**
   * 取得上级对象
   *
   * @return NestedObject
   * @PFUmlMethod visibility="0"
   */
  public NestedObject getParent()
  {
    return parent;
  }

  /**
   * 非权限树时取得上级对象ID
   * @return String
   */
  public String getParentID()
  {
    // parent is transient and is lost on serialization, while parentID is kept. A live parent's
    // current ID takes precedence over the stored copy.
    if (parent != null)
      return parent.getID();
    else
      return parentID;
  }

  /**
   * 权限树时取得上级对象ID. 为重构引用必须在上级结构中先加入上级对象ID，因为树的结构为"先父后子"原则，所以在过程中代理数组一直取子结点的上级，
   * 为了能重构结构，就必须记录上级的上级
   *
   * @return String
   */
  protected String getGrantID()
  {
    // With a parent attached, this returns the grandparent's ID, taken through the parent's
    // getParentID. Without one, it returns the stored grantID.
    if (parent != null)
      return parent.getParentID();
    else
      return grantID;
  }

  /**
   * 取得目标ID
   *
   * @return String
   */
  public String getTargetID()
  {
    return targetID;
  }

  /**
   * 取得索引
   *
   * @return long
   * @PFUmlMethod visibility="0"
   */
  protected long getIndex()
  {
    return index;
  }

  /**
   * 取得树的路径
   *
   * @return String
   * @PFUmlMethod visibility="0"
   */
  protected String getPath()
  {
    return path;
  }

  /**
   * 取得标题
   *
   * @return String
   */
  public String getTitle()
  {
    return super.getTitle();
  }

  /**
   * 设置标题
   *
   * @param title 标题
   */
  public void setTitle(String title)
  {
    super.setTitle(title);
  }

  /**
   * 设置上级对象
   *
   * @param parent com.ls.pf.base.common.persistence.engine.NestedObject 上级对象
   * @PFUmlMethod visibility="0" param="parent"
   */
  protected void setParent(NestedObject parent)
  {
    // Records the parent's ID at the time of the call, so it still works once the transient parent
    // is gone. Passing null clears both.
    this.parent = parent;
    if (parent != null)
      parentID = parent.getID();
    else
      parentID = null;
  }

  /**
   * 设置父ID，普通树用，因为这时通过父对象取得父ID可能为空
   *
   * @param parentID String
   */
  protected void setParentID(String parentID)
  {
    // With a parent attached, the value goes to the parent's own ID rather than this field, so
    // getParentID returns it either way.
    if (parent == null)
      this.parentID = parentID;
    else
      parent.setID(parentID);
  }

  /**
   * 设置授权父ID
   *
   * @param grantID String
   */
  protected void setGrantID(String grantID)
  {
    // With a parent attached, the value goes to the parent's parent ID, where getGrantID reads it.
    if (parent == null)
      this.grantID = grantID;
    else
      parent.setParentID(grantID);
  }

  /**
   * 设置目标ID
   *
   * @param targetID String
   */
  protected void setTargetID(String targetID)
  {
    this.targetID = targetID;
  }

  /**
   * 设置索引
   *
   * @param index long
   * @PFUmlMethod visibility="0"
   */
  protected void setIndex(long index)
  {
    this.index = index;
  }

  /**
   * 设置树的路径
   *
   * @param path String
   * @PFUmlMethod visibility="0"
   */
  protected void setPath(String path)
  {
    this.path = path;
  }

  /**
   * 将另一个树结点拷贝到本树结点
   */
  public void clone(Object o)
  {
    // Only path and index are copied at this level. parentID, grantID and targetID are left as
    // they were.
    super.clone(o);

    if (o instanceof NestedObject)
    {
      // Not clone Parent, it is transient field
      path = ( (NestedObject) o).path;
      index = ( (NestedObject) o).index;
    }
  }
}
