package com.veldetia.cose.utils.vo;

import com.veldetia.cose.model.DomainObject;
import com.veldetia.ria.server.api.annotations.FlexEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class containing {@link DomainObject}s of the same relationship type.
 * @param <T> the type of the {@link DomainObject}s
 */
@FlexEntity
public class RelatedObject<T extends DomainObject> {

  /**
   * Every constructor creates this list and there is no setter for it, so it is never null. The
   * getter returns the live list, so callers can change it.
   */
  private List<T> relatedObjects;
  private String relationshipName;

  /**
   * Creates an empty instance
   */
  public RelatedObject() {
    relatedObjects = new ArrayList<T>();
  }

  /**
   * Creates a RelatedObject holding a single object
   * @param relatedObject the related object
   * @param relationshipName the relationship name
   */
  public RelatedObject(T relatedObject, String relationshipName) {
    relatedObjects = new ArrayList<T>();
    // A null argument is stored as a null element rather than rejected.
    this.relatedObjects.add(relatedObject);
    this.relationshipName = relationshipName;
  }

  /**
   * Creates a RelatedObject to the specified type
   * @param relatedObjects the objects related to the specified type
   * @param relationshipName the relationship name
   */
  public RelatedObject(Collection<T> relatedObjects, String relationshipName) {
    // Copies the given collection, so later changes to it do not show here. A null collection
    // throws NullPointerException.
    this.relatedObjects = new ArrayList<T>();
    this.relatedObjects.addAll(relatedObjects);
    this.relationshipName = relationshipName;
  }

  /**
   * Get the {@link DomainObject} referenced by this object.
   * @return the relatedObject
   */
  public List<T> getRelatedObjects() {
    return relatedObjects;
  }

  /**
   * Add an {@link DomainObject} referenced by this object.
   * @param relatedObject the object to add
   */
  public void addRelatedObject(T relatedObject) {
    this.relatedObjects.add(relatedObject);
  }


  /**
   * Gets the name of the relationship from where the object is referred.
   * @return the relationshipName
   */
  public String getRelationshipName() {
    return relationshipName;
  }

  /**
   * Set the name of the relationship from where the object is referred.
   * @param relationshipName the relationshipName to set
   */
  public void setRelationshipName(String relationshipName) {
    this.relationshipName = relationshipName;
  }
}
