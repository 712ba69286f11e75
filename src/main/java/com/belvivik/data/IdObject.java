/*
 * A bean holding two strings, an object's id and its parent's id, both null until set.
 */
package com.belvivik.data;

/**
 * An object known by its id, with the id of its parent.
 */
public class IdObject {
  protected String id;
  protected String parent;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getParent() {
    return parent;
  }

  public void setParent(String parent) {
    this.parent = parent;
  }
}
