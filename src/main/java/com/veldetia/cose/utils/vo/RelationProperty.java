package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

import java.util.List;

/**
 * Represents the description of a relation.
 */
@FlexEntity
@Deprecated()
public class RelationProperty {
  /**
   * There are no setters, so the fields are fixed after construction. The no-argument constructor
   * leaves every string and cascadeTypes null and hasForeignKey false.
   */
  private String entityClassName;
  private String relationName;
  private String otherRelationName;
  private String cardinality;
  private boolean hasForeignKey;
  private List<String> cascadeTypes;
  
  /** 
   * Creates an empty Relation property descriptor 
   **/
  public RelationProperty() {
    
  }
  
  /** Creates a Relation property descriptor 
   * @param entityClassName the class name of the related entity
   * @param relationName the name of the relation
   * @param cardinality the cardinality of the relation
   * @param hasForeignKey whether the relation has a foreign key
   * @param cascadeTypes the cascade types assigned to the relation
   * @param otherRelationName the name of the other indirect relation
   */
  public RelationProperty(String entityClassName, String relationName, String cardinality, boolean hasForeignKey, 
      List<String> cascadeTypes, String otherRelationName) {
    super();
    this.entityClassName = entityClassName;
    this.relationName = relationName;
    this.cardinality = cardinality;
    this.hasForeignKey = hasForeignKey;
    // Keeps the caller's list without copying, so changes the caller makes later show through
    // getCascadeTypes.
    this.cascadeTypes = cascadeTypes;
    this.otherRelationName = otherRelationName;
  }
  
  /** Getter for entityClassName field.
   * 
   * @return the entityClassName
   */
  public String getEntityClassName() {
    return entityClassName;
  }
  
  /** Getter for relationName field.
  * 
  * @return the relationName
  */
  public String getRelationName() {
    return relationName;
  }
  
  /** Getter for cardinality field.
  * 
  * @return the cardinality
  */
  public String getCardinality() {
    return cardinality;
  }
  
  /** Getter for hasForeignKey field.
  * 
  * @return the hasForeignKey
  */
  public boolean getHasForeignKey() {
    return hasForeignKey;
  }
  
  /** Getter for cascadeTypes field.
  * 
  * @return the cascadeTypes
  */
  public List<String> getCascadeTypes() {
    return cascadeTypes;
  }
  
  /** Getter for otherRelationName field.
  * 
  * @return the otherRelationName
  */
  public String getOtherRelationName() {
    return otherRelationName;
  }
  
  
}
