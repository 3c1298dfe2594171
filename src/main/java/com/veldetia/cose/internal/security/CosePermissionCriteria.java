/*
 * Holds the instance criteria of a permission as a domain object, with a name and a criteria
 * string and no relations. A static block builds its class metadata once. Typed accessors read and
 * write a CosePermissionCriteriaEntity, the getter calling checkRead first. The by-name attribute
 * methods route the criteria attribute here and pass every other name to DomainObject. The entity
 * class must be registered through setEntityClass, which CosePermissionCriteriaEntity does in its
 * static initializer.
 */
package com.veldetia.cose.internal.security;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.AttributeCategory;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.utils.UORParamString;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The instance criteria of a permission: the objects a permission applies to are those that match the criteria
 * string (see {@link com.veldetia.cose.security.PermissionCriteria}). The permission checks load it by the id that
 * the permission refers to.
 *
 * @see CosePermissionCriteriaEntity
 */
public class CosePermissionCriteria extends DomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "criteria" attribute */
  public static final String CRITERIA = "criteria";

  /**
   * Static and shared by all instances. It is written only through setEntityClass.
   */
  private static Class<? extends InventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    // Define class's metadata

    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    // The relation map stays empty because this class defines no relations.
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name of the permission criteria", String.class,
        null, AttributeCategory.BASIC, false);
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);
    // The criteria string is kept as an ordinary basic attribute. Its length limit comes from the
    // entity's column mapping, not from this metadata.
    attributeMetaDataTmp.put(CRITERIA, new AttributeMetaData(CRITERIA, "Permission criteria string", String.class,
        null, AttributeCategory.BASIC, false));

    // A unique key made of the name alone. It matches the unique constraint on the NAME column of
    // the criteria table.
    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    uniqueKeysMetaData.put(new UORParamString(NAME),
        new UniqueKeyMetaData(uniqueKeyElements, false, CosePermissionCriteria.class));

    CLASS_METADATA = new ClassMetaData(CosePermissionCriteria.class, true,
        Collections.unmodifiableMap(relationMetaDataTmp), Collections.unmodifiableMap(attributeMetaDataTmp),
        "CosePermissionCriteria",
        "The instance criteria of a permission", uniqueKeysMetaData, false, true);
  }

  public CosePermissionCriteria() {
    // Passes the registered entity class to the superclass. That value is null if registration has
    // not happened yet.
    super(ENTITY_CLASS);
  }

  public CosePermissionCriteria(CosePermissionCriteriaEntity entity) {
    super(entity);
  }

  @Override
  public CosePermissionCriteriaEntity getEntity() {
    return (CosePermissionCriteriaEntity) super.getEntity();
  }

  public String getCriteria() {
    // Reads are checked against the criteria attribute. The setter below writes without a check.
    checkRead(CRITERIA);
    return getEntity().getCriteria();
  }

  public void setCriteria(String criteria) {
    getEntity().setCriteria(criteria);
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    // Only the criteria attribute is handled here. Names such as the inherited name attribute fall
    // through to the superclass.
    if (CRITERIA.equals(attributeName)) {
      return getCriteria();
    }
    return super.getAttributeValue(attributeName);
  }

  @Override
  public void setAttributeValue(String attributeName, Object attributeValue) {
    if (CRITERIA.equals(attributeName)) {
      // The value is cast to String, so a value of another type fails with ClassCastException.
      setCriteria((String) attributeValue);
    } else {
      super.setAttributeValue(attributeName, attributeValue);
    }
  }

  @Override
  public Class<? extends InventoryEntity> getEntityClass() {
    // Throws IllegalStateException until an entity class has been registered.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    return CosePermissionCriteria.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // Avoids reading the name when no entity is attached.
    return "CosePermissionCriteria [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends InventoryEntity> entityClass) {
    // Allows one distinct class. A repeated call with a same-named class is accepted, while null
    // or a different name after the first registration throws IllegalStateException.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
