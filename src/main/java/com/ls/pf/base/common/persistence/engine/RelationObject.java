/*
 * Entity base class that adds the id of a related object, kept as the string attribute
 * "relationID", and a relation title held in a plain field.
 */
package com.ls.pf.base.common.persistence.engine;

import java.io.Serializable;

public abstract class RelationObject extends ClassifiedObject
  implements Serializable
{
  /**
   * Held as a field rather than as an attribute, so clone copies it explicitly below;
   * RelationPersistentDriver fills it after a load.
   */
  private String relationTitle;

  public RelationObject()
  {
  }

  public RelationObject(RelationObject parent)
  {
    super(parent);
  }

  public RelationObject(String id) {
    super(id);
  }

  public RelationObject(String id, RelationObject parent) {
    super(id, parent);
  }

  public RelationObject(long seq) {
    super(seq);
  }

  public RelationObject(long seq, RelationObject parent) {
    super(seq, parent);
  }

  protected String getRelationID() {
    return getStrAttr("relationID");
  }

  protected void setRelationID(String relationID) {
    setStrAttr("relationID", relationID);
  }

  protected String getRelationTitle() {
    return this.relationTitle;
  }

  protected void setRelationTitle(String relationTitle) {
    this.relationTitle = relationTitle;
  }

  @Override
  public void clone(Object object) {
    super.clone(object);

    // Only another RelationObject has a title to copy; for any other source this object keeps its
    // current title.
    if (object instanceof RelationObject)
      this.relationTitle = ((RelationObject)object).relationTitle;
  }
}
