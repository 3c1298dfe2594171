/*
 * Wraps a CoseRiaUserEntity as a domain object that exposes a username and three many-to-many
 * relations: user groups, roles and permissions. Each typed getter first calls checkRead with the
 * member's name, then wraps the entity's set in a new DomainObjectSet tied to this object and the
 * relation name. The static block builds the class metadata once for all instances. The entity
 * class is held in a static slot that is null until setEntityClass runs, and CoseRiaUserEntity's
 * static initialiser makes that call, so that entity class must be loaded before the no-arg
 * constructor or getEntityClass is used. The generic name-based accessors send known names to the
 * typed methods and pass any other name to DomainObject.
 */
package com.veldetia.cose.internal.security;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.AttributeCategory;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectSet;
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
import java.util.Set;

/**
 * A user of the user management realm as the data-level security reads it (see
 * {@link com.veldetia.cose.security.COSEDataSecurity}): the user is looked up by its username, and its permissions
 * are those of its user groups, of its roles and its own.
 *
 * @see CoseRiaUserEntity
 */
public class CoseRiaUser extends DomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "username" attribute */
  public static final String USERNAME = "username";
  /** name of the "user groups" relation */
  public static final String COSE_USER_GROUPS = "coseUserGroups";
  /** name of the "roles" relation */
  public static final String COSE_ROLES = "coseRoles";
  /** name of the "permissions" relation */
  public static final String COSE_PERMISSIONS = "cosePermissions";

  /**
   * Entity class used by the no-arg constructor and returned by getEntityClass; setEntityClass is
   * the only place in this class that writes it.
   */
  private static Class<? extends InventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    // Define class's metadata

    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // Each relation entry matches the @ManyToMany mapping in CoseRiaUserEntity: many-to-many,
    // zero-to-many, with cascade REFRESH only.
    relationMetaDataTmp.put(COSE_USER_GROUPS, new RelationMetaData(CoseUserGroup.class, COSE_USER_GROUPS,
        RelationCategory.ASSOCIATION, "ManyToMany", RelationMultiplicity.ZeroToMany, true, Arrays.asList("REFRESH"),
        null, true, false));
    relationMetaDataTmp.put(COSE_ROLES, new RelationMetaData(CoseRole.class, COSE_ROLES, RelationCategory.ASSOCIATION,
        "ManyToMany", RelationMultiplicity.ZeroToMany, true, Arrays.asList("REFRESH"), null, true, false));
    relationMetaDataTmp.put(COSE_PERMISSIONS, new RelationMetaData(CosePermission.class, COSE_PERMISSIONS,
        RelationCategory.ASSOCIATION, "ManyToMany", RelationMultiplicity.ZeroToMany, true, Arrays.asList("REFRESH"),
        null, true, false));

    // NAME is inherited from DomainObject and is the only attribute given validation constraints;
    // USERNAME is registered without any.
    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name of the user", String.class, null,
        AttributeCategory.BASIC, false);
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);
    attributeMetaDataTmp.put(USERNAME, new AttributeMetaData(USERNAME, "Login name of the user", String.class, null,
        AttributeCategory.BASIC, false));

    // The single unique key is on NAME alone, matching the unique constraint on column NAME of
    // table RIA_USER.
    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    uniqueKeysMetaData.put(new UORParamString(NAME),
        new UniqueKeyMetaData(uniqueKeyElements, false, CoseRiaUser.class));

    // The relation and attribute maps are wrapped as unmodifiable, so code holding the shared
    // CLASS_METADATA cannot change them.
    CLASS_METADATA = new ClassMetaData(CoseRiaUser.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "CoseRiaUser", "A user and the permissions granted to it",
        uniqueKeysMetaData, false, true);
  }

  /**
   * Passes ENTITY_CLASS as it stands, so the class must already have been registered through
   * setEntityClass, for example by SecurityModelProviderImpl.initialise loading CoseRiaUserEntity.
   */
  public CoseRiaUser() {
    super(ENTITY_CLASS);
  }

  public CoseRiaUser(CoseRiaUserEntity entity) {
    super(entity);
  }

  /**
   * The cast holds as long as the wrapped entity is a CoseRiaUserEntity, which is what the second
   * constructor and the registered entity class supply.
   */
  @Override
  public CoseRiaUserEntity getEntity() {
    return (CoseRiaUserEntity) super.getEntity();
  }

  public String getUsername() {
    checkRead(USERNAME);
    return getEntity().getUsername();
  }

  /**
   * Writes straight to the entity field; unlike the getter, this method makes no checkRead call.
   */
  public void setUsername(String username) {
    getEntity().setUsername(username);
  }

  /**
   * Each call builds a new DomainObjectSet over the entity's own set, so the returned object is
   * never cached here.
   */
  public Set<CoseUserGroup> getCoseUserGroups() {
    checkRead(COSE_USER_GROUPS);
    return new DomainObjectSet<CoseUserGroup, CoseUserGroupEntity>(getEntity().getCoseUserGroups(), this,
        COSE_USER_GROUPS);
  }

  public Set<CoseRole> getCoseRoles() {
    checkRead(COSE_ROLES);
    return new DomainObjectSet<CoseRole, CoseRoleEntity>(getEntity().getCoseRoles(), this, COSE_ROLES);
  }

  public Set<CosePermission> getCosePermissions() {
    checkRead(COSE_PERMISSIONS);
    return new DomainObjectSet<CosePermission, CosePermissionEntity>(getEntity().getCosePermissions(), this,
        COSE_PERMISSIONS);
  }

  /**
   * Casts domainObject to the relation's type, so a wrong type throws ClassCastException; the
   * result is Set.add's, false when the entity is already in the set, and an unknown name goes to
   * DomainObject.
   */
  @Override
  public boolean addRelatedObject(String relationName, DomainObject domainObject) {
    if (COSE_USER_GROUPS.equals(relationName)) {
      return getEntity().getCoseUserGroups().add(((CoseUserGroup) domainObject).getEntity());
    } else if (COSE_ROLES.equals(relationName)) {
      return getEntity().getCoseRoles().add(((CoseRole) domainObject).getEntity());
    } else if (COSE_PERMISSIONS.equals(relationName)) {
      return getEntity().getCosePermissions().add(((CosePermission) domainObject).getEntity());
    }
    return super.addRelatedObject(relationName, domainObject);
  }

  /**
   * Needs no cast because any DomainObject has getEntity; returns false when the entity was not in
   * the set.
   */
  @Override
  public boolean removeRelatedObject(String relationName, DomainObject domainObject) {
    if (COSE_USER_GROUPS.equals(relationName)) {
      return getEntity().getCoseUserGroups().remove(domainObject.getEntity());
    } else if (COSE_ROLES.equals(relationName)) {
      return getEntity().getCoseRoles().remove(domainObject.getEntity());
    } else if (COSE_PERMISSIONS.equals(relationName)) {
      return getEntity().getCosePermissions().remove(domainObject.getEntity());
    }
    return super.removeRelatedObject(relationName, domainObject);
  }

  /**
   * Goes through the typed getters, so reading a relation by name still runs checkRead.
   */
  @Override
  public Object getRelation(String relationName) {
    if (COSE_USER_GROUPS.equals(relationName)) {
      return getCoseUserGroups();
    } else if (COSE_ROLES.equals(relationName)) {
      return getCoseRoles();
    } else if (COSE_PERMISSIONS.equals(relationName)) {
      return getCosePermissions();
    }
    return super.getRelation(relationName);
  }

  /**
   * Only USERNAME is handled here; NAME and every other name are resolved by DomainObject.
   */
  @Override
  public Object getAttributeValue(String attributeName) {
    if (USERNAME.equals(attributeName)) {
      return getUsername();
    }
    return super.getAttributeValue(attributeName);
  }

  /**
   * The value is cast to String, so a non-String value for USERNAME throws ClassCastException.
   */
  @Override
  public void setAttributeValue(String attributeName, Object attributeValue) {
    if (USERNAME.equals(attributeName)) {
      setUsername((String) attributeValue);
    } else {
      super.setAttributeValue(attributeName, attributeValue);
    }
  }

  /**
   * Fails fast with a message naming the runtime class, instead of returning null, while no entity
   * class is registered.
   */
  @Override
  public Class<? extends InventoryEntity> getEntityClass() {
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    return CoseRiaUser.CLASS_METADATA;
  }

  /**
   * Reads the name only when an entity is present, so an entity-less object prints "CoseRiaUser
   * [null]".
   */
  @Override
  public String toString() {
    return "CoseRiaUser [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends InventoryEntity> entityClass) {
    // A first call sets the slot, and a repeat call with a class of the same name is accepted.
    // Once the slot is set, null or a different name throws: after X is registered, X passes but Y
    // fails. Because classes are compared by name, the same class loaded through another class
    // loader also passes.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
