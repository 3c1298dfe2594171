/*
 * Holds one permission as a domain object: a name, a wildcard permission string, and an optional
 * link to a CosePermissionCriteria. A static block builds the class metadata once. The typed
 * accessors read and write a CosePermissionEntity, and each getter calls checkRead before
 * returning a value. The generic by-name getters and setters handle the one attribute and one
 * relation defined here and hand every other name to DomainObject. An entity class must be
 * registered through setEntityClass before getEntityClass is used; CosePermissionEntity does this
 * in its static initializer.
 */
package com.veldetia.cose.internal.security;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.AttributeCategory;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.utils.UORParamString;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A permission: a Shiro wildcard permission string ({@code object:[actions]:[class name]}, see
 * {@link com.veldetia.cose.security.PermissionBuilder}) and, optionally, the instance criteria that restrict it to
 * the objects matching them.
 *
 * @see CosePermissionEntity
 */
public class CosePermission extends DomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "permission string" attribute */
  public static final String PERMISSION_STRING = "permissionString";
  /** name of the "instance criteria" relation */
  public static final String COSE_PERMISSION_CRITERIA = "cosePermissionCriteria";

  /**
   * Static and shared by all instances. It is written only through setEntityClass, which allows a
   * single distinct class.
   */
  private static Class<? extends InventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    // Define class's metadata

    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // Describes the criteria relation as a ManyToOne of multiplicity ZeroToOne with REFRESH
    // cascading, the same cascade the entity's mapping uses.
    relationMetaDataTmp.put(COSE_PERMISSION_CRITERIA, new RelationMetaData(CosePermissionCriteria.class,
        COSE_PERMISSION_CRITERIA, RelationCategory.ASSOCIATION, "ManyToOne", RelationMultiplicity.ZeroToOne, true,
        Arrays.asList("REFRESH"), null, true, false));

    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name of the permission", String.class, null,
        AttributeCategory.BASIC, false);
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);
    attributeMetaDataTmp.put(PERMISSION_STRING, new AttributeMetaData(PERMISSION_STRING,
        "Wildcard permission string", String.class, null, AttributeCategory.BASIC, false));

    // A unique key made of the name alone. It matches the unique constraint on the NAME column of
    // the permission table.
    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    uniqueKeysMetaData.put(new UORParamString(NAME),
        new UniqueKeyMetaData(uniqueKeyElements, false, CosePermission.class));

    // The relation and attribute maps are wrapped unmodifiable before being stored in the shared
    // metadata.
    CLASS_METADATA = new ClassMetaData(CosePermission.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "CosePermission",
        "A permission string, optionally restricted by instance criteria", uniqueKeysMetaData, false, true);
  }

  public CosePermission() {
    // Hands the registered entity class to the superclass. Before any registration that value is
    // still null.
    super(ENTITY_CLASS);
  }

  public CosePermission(CosePermissionEntity entity) {
    super(entity);
  }

  @Override
  public CosePermissionEntity getEntity() {
    return (CosePermissionEntity) super.getEntity();
  }

  public String getPermissionString() {
    // Only reads are checked. The setter below writes through to the entity without a permission
    // check.
    checkRead(PERMISSION_STRING);
    return getEntity().getPermissionString();
  }

  public void setPermissionString(String permissionString) {
    getEntity().setPermissionString(permissionString);
  }

  public CosePermissionCriteria getCosePermissionCriteria() {
    checkRead(COSE_PERMISSION_CRITERIA);
    // Unwraps the related entity into its domain object. It returns null when the permission has
    // no criteria.
    CosePermissionCriteriaEntity targetEntity = getEntity().getCosePermissionCriteria();
    return targetEntity != null ? targetEntity.getDomainObject() : null;
  }

  public void setCosePermissionCriteria(CosePermissionCriteria criteria) {
    // Passing null removes the link, so the permission is no longer restricted by instance
    // criteria.
    getEntity().setCosePermissionCriteria(criteria != null ? criteria.getEntity() : null);
  }

  @Override
  public Object getRelation(String relationName) {
    // Lets generic code reach the criteria by relation name, with the same read check as the typed
    // getter. Any other name goes to the superclass.
    if (COSE_PERMISSION_CRITERIA.equals(relationName)) {
      return getCosePermissionCriteria();
    }
    return super.getRelation(relationName);
  }

  @Override
  public void setRelation(String relationName, Object relation) {
    if (COSE_PERMISSION_CRITERIA.equals(relationName)) {
      setCosePermissionCriteria((CosePermissionCriteria) relation);
    } else {
      super.setRelation(relationName, relation);
    }
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    if (PERMISSION_STRING.equals(attributeName)) {
      return getPermissionString();
    }
    return super.getAttributeValue(attributeName);
  }

  @Override
  public void setAttributeValue(String attributeName, Object attributeValue) {
    // The value is cast to String, so a value of another type for this attribute fails with
    // ClassCastException.
    if (PERMISSION_STRING.equals(attributeName)) {
      setPermissionString((String) attributeValue);
    } else {
      super.setAttributeValue(attributeName, attributeValue);
    }
  }

  @Override
  public Class<? extends InventoryEntity> getEntityClass() {
    // Fails fast with an IllegalStateException when no entity class has been registered yet.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    return CosePermission.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // Guards against a missing entity before reading the name.
    return "CosePermission [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends InventoryEntity> entityClass) {
    // The first call stores the class. A later call with a class of the same name is accepted and
    // simply stores it again. A later call with null or a differently named class throws. For
    // example, registering CosePermissionEntity twice passes, but then registering any other class
    // fails. Names are compared rather than class objects, so a same-named class from another
    // class loader is accepted.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
