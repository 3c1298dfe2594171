/*
 * Domain object of the versioned device model, holding a name and at most one Site, with all data
 * kept in a DeviceEntity. Its static metadata declares the site relation, the name attribute and a
 * unique key made of the name alone. The entity class is not known to this class on its own:
 * DeviceEntity's static initializer registers it through setEntityClass. Until that has run,
 * getEntityClass throws. The generic relation methods route the name "site" to getSite and
 * setSite, which update both ends through SiteEntity.
 */
package com.veldetia.cose.versioned;

import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.model.AttributeCategory;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.utils.UORParamString;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A device of the versioned test model: a unique name and the site it is at.
 *
 * @see DeviceEntity
 */
public class Device extends VersionedDomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "site" relation */
  public static final String SITE = "site";

  /** entity class, set by {@link DeviceEntity} when it is loaded */
  private static Class<? extends VersionedInventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    // Both maps are filled here and then wrapped unmodifiable when CLASS_METADATA is built, so the
    // metadata can't be changed afterwards.
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // ManyToOne and REFRESH match the annotations on DeviceEntity.site; Site.DEVICES names the
    // other end of the relation on Site.
    relationMetaDataTmp.put(SITE, new RelationMetaData(Site.class, SITE, RelationCategory.ASSOCIATION, "ManyToOne",
        RelationMultiplicity.ZeroToOne, true, Arrays.asList("REFRESH"), Site.DEVICES, false, false));

    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name of the device", String.class, null,
        AttributeCategory.BASIC, false);
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);

    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    // The unique key holds only NAME, matching DeviceEntity.getUniqueKeyParameters, which puts the
    // name and nothing else.
    uniqueKeysMetaData.put(new UORParamString(NAME), new UniqueKeyMetaData(uniqueKeyElements, false, Device.class));

    CLASS_METADATA = new ClassMetaData(Device.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "Device", "A device at a site",
        uniqueKeysMetaData, false, true);
  }

  public Device() {
    // ENTITY_CLASS is set only once DeviceEntity has been initialized; until then this passes
    // null.
    super(ENTITY_CLASS);
  }

  public Device(DeviceEntity entity) {
    super(entity);
  }

  @Override
  public DeviceEntity getEntity() {
    return (DeviceEntity) super.getEntity();
  }

  public Site getSite() {
    // The read permission is checked for the site relation before the entity is touched.
    checkRead(SITE);
    SiteEntity targetEntity = getEntity().getSite();
    return targetEntity != null ? targetEntity.getDomainObject() : null;
  }

  /**
   * Sets the site; both ends of the relation are kept in step.
   */
  public void setSite(Site site) {
    // Detaching from the old site first keeps that site's device collection from still listing
    // this device. Then SiteEntity.addDevice sets both ends for the new site. With null, the
    // device is only detached; passing the current site removes it and adds it back.
    SiteEntity current = getEntity().getSite();
    if (current != null) {
      current.removeDevice(getEntity());
    }
    if (site != null) {
      site.getEntity().addDevice(getEntity());
    }
  }

  @Override
  public boolean addRelatedObject(String relationName, DomainObject domainObject) {
    // Only the "site" name is handled here; every other relation name goes to the superclass.
    if (SITE.equals(relationName)) {
      setSite((Site) domainObject);
      return true;
    }
    return super.addRelatedObject(relationName, domainObject);
  }

  @Override
  public boolean removeRelatedObject(String relationName, DomainObject domainObject) {
    if (SITE.equals(relationName)) {
      // Removes the site only when the given object is the current site; null or any other object
      // leaves the relation unchanged and returns false.
      if (domainObject != null && domainObject.equals(getSite())) {
        setSite(null);
        return true;
      }
      return false;
    }
    return super.removeRelatedObject(relationName, domainObject);
  }

  @Override
  public Object getRelation(String relationName) {
    if (SITE.equals(relationName)) {
      return getSite();
    }
    return super.getRelation(relationName);
  }

  @Override
  public void setRelation(String relationName, Object relation) {
    if (SITE.equals(relationName)) {
      setSite((Site) relation);
    } else {
      super.setRelation(relationName, relation);
    }
  }

  @Override
  public Class<? extends VersionedInventoryEntity> getEntityClass() {
    // Happens when a Device is used before DeviceEntity has been loaded, as its static block is
    // what sets this.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    return Device.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // getName is called only when an entity exists, so a device without an entity prints "Device
    // [null]".
    return "Device [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends VersionedInventoryEntity> entityClass) {
    // The class may be set again only to a class with the same name; once set, null or any other
    // class is refused. Two calls with DeviceEntity.class pass, while a later call with a
    // different entity class throws.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
