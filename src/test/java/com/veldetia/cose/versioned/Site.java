/*
 * Domain-object side of a site; reads and writes go to SiteEntity. The static block builds the
 * class metadata: a required name that is the only unique key, an unconstrained location, and a
 * devices association whose other end is Device.SITE. Typed getters check read access before
 * delegating to the entity. The name-based attribute and relation methods route "location" and
 * "devices" to the typed methods and pass any other name to the superclass. ENTITY_CLASS must be
 * set through setEntityClass before the no-argument constructor is used.
 */
package com.veldetia.cose.versioned;

import com.veldetia.cose.entity.VersionedInventoryEntity;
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
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.utils.UORParamString;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A site of the versioned test model: a unique name, a location and the devices at the site.
 *
 * @see SiteEntity
 */
public class Site extends VersionedDomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "location" attribute */
  public static final String LOCATION = "location";
  /** name of the "devices" relation */
  public static final String DEVICES = "devices";

  /** entity class, set by {@link SiteEntity} when it is loaded */
  private static Class<? extends VersionedInventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // Devices are an association, not a composition as Rack's slots are, and their other end is
    // Device.SITE, so setting a device's site is reflected in this set.
    relationMetaDataTmp.put(DEVICES, new RelationMetaData(Device.class, DEVICES, RelationCategory.ASSOCIATION, "OneToMany",
        RelationMultiplicity.ZeroToMany, false, Arrays.asList("REFRESH"), Device.SITE, false, false));

    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name of the site", String.class, null,
        AttributeCategory.BASIC, false);
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);

    // No validation constraints are set on location, unlike on name.
    attributeMetaDataTmp.put(LOCATION, new AttributeMetaData(LOCATION, "Location of the site", String.class, null,
        AttributeCategory.BASIC, false));

    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    // The unique key has the name as its only element, which is why the tests can use
    // findByName(...).get(0) to get the one matching site.
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    uniqueKeysMetaData.put(new UORParamString(NAME), new UniqueKeyMetaData(uniqueKeyElements, false, Site.class));

    CLASS_METADATA = new ClassMetaData(Site.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "Site", "A site holding devices",
        uniqueKeysMetaData, false, true);
  }

  /**
   * ENTITY_CLASS is read when the object is constructed, so it must already be registered.
   */
  public Site() {
    super(ENTITY_CLASS);
  }

  public Site(SiteEntity entity) {
    super(entity);
  }

  @Override
  public SiteEntity getEntity() {
    return (SiteEntity) super.getEntity();
  }

  /**
   * Reading location checks read access first. setLocation writes to the entity without such a
   * check.
   */
  public String getLocation() {
    checkRead(LOCATION);
    return getEntity().getLocation();
  }

  public void setLocation(String location) {
    getEntity().setLocation(location);
  }

  /**
   * Each call checks read access and wraps the entity's DeviceEntity set, so callers work with
   * Device objects.
   */
  public Set<Device> getDevices() {
    checkRead(DEVICES);
    return new DomainObjectSet<Device, DeviceEntity>(getEntity().getDevices(), this, DEVICES);
  }

  @Override
  public boolean addRelatedObject(String relationName, DomainObject domainObject) {
    if (DEVICES.equals(relationName)) {
      // The object is cast to Device, so passing anything else for "devices" throws a
      // ClassCastException.
      return getEntity().addDevice(((Device) domainObject).getEntity());
    }
    return super.addRelatedObject(relationName, domainObject);
  }

  @Override
  public boolean removeRelatedObject(String relationName, DomainObject domainObject) {
    if (DEVICES.equals(relationName)) {
      return getEntity().removeDevice(((Device) domainObject).getEntity());
    }
    return super.removeRelatedObject(relationName, domainObject);
  }

  @Override
  public Object getRelation(String relationName) {
    if (DEVICES.equals(relationName)) {
      return getDevices();
    }
    return super.getRelation(relationName);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setRelation(String relationName, Object relation) {
    // The current contents are replaced by clearing and then adding. The unchecked cast requires
    // the argument to be a Set of Device.
    if (DEVICES.equals(relationName)) {
      getDevices().clear();
      getDevices().addAll((Set<Device>) relation);
    } else {
      super.setRelation(relationName, relation);
    }
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    // Generic attribute access by name reaches location through the same getter, so its read check
    // applies here as well.
    if (LOCATION.equals(attributeName)) {
      return getLocation();
    }
    return super.getAttributeValue(attributeName);
  }

  @Override
  public void setAttributeValue(String attributeName, Object attributeValue) {
    if (LOCATION.equals(attributeName)) {
      setLocation((String) attributeValue);
    } else {
      super.setAttributeValue(attributeName, attributeValue);
    }
  }

  @Override
  public Class<? extends VersionedInventoryEntity> getEntityClass() {
    // Without a registered entity class the object cannot name its data-access class, so this
    // fails fast.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    return Site.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // The null-entity guard keeps toString usable before an entity is attached.
    return "Site [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends VersionedInventoryEntity> entityClass) {
    // The entity class can be set only once. Setting it again with a class of the same name is
    // accepted, but passing null or a different class after it is set throws an exception.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
