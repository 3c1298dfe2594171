/*
 * Maps each version of a site to a row of table SITE and ties it to the Site domain class. Loading
 * the class runs the static block, which hands SiteEntity to Site and builds the metadata naming
 * the columns that hold the devices relation's hash and revision. The devices set is the inverse
 * end of the device's site, so addDevice and removeDevice change the set and then the device's own
 * pointer. The per-relation hash and revision accessors handle only Site.DEVICES themselves and
 * pass every other relation name to the superclass. The unique key is the name alone.
 */
package com.veldetia.cose.versioned;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.OneToManyVersionedPersister;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Persister;

/**
 * Versioned Hibernate entity of {@link Site}, stored in table SITE: one row per version of a site.
 */
@Entity(name = "com.veldetia.cose.versioned.SiteEntity")
@Table(name = "SITE")
@NamedQueries({
    // The partial-name query uses LIKE with the parameter as given, so a caller must put the
    // wildcards into :name; without any, it matches like the exact query.
    @NamedQuery(name = "com.veldetia.cose.versioned.Site.findByExactName",
        query = "SELECT t FROM com.veldetia.cose.versioned.SiteEntity t WHERE t.name = :name"),
    @NamedQuery(name = "com.veldetia.cose.versioned.Site.findByPartialName",
        query = "SELECT t FROM com.veldetia.cose.versioned.SiteEntity t WHERE t.name LIKE :name")
})
public class SiteEntity extends VersionedHibernateEntity {

  private static final long serialVersionUID = 1L;

  // Not final because it is assigned in the static block below; getDomainClass returns it.
  private static Class<? extends DomainObject> DOMAIN_CLASS;

  protected static final EntityMetaData ENTITY_METADATA;

  static {
    DOMAIN_CLASS = Site.class;

    // Runs once, when SiteEntity is initialised, so Site learns its entity class only after this
    // class has loaded; VersionedModelProvider.initialise forces that load.
    Site.setEntityClass(SiteEntity.class);
    // The strings "devicesHash" and "devicesHUR" must match the field names below, keyed by the
    // relation name Site.DEVICES; the remaining sets and map are empty for this entity.
    ENTITY_METADATA = new EntityMetaData(SiteEntity.class, Collections.singletonMap(Site.DEVICES, "devicesHash"),
        Collections.singletonMap(Site.DEVICES, "devicesHUR"), Collections.<String> emptySet(),
        Collections.<String> emptySet(), Collections.<String, String> emptyMap());
  }

  // Location text, limited to 100 characters by the column length.
  @Column(name = "LOCATION", length = 100)
  private String location;

  /**
   * Devices at the site; the inverse end of {@link DeviceEntity#getSite()}, read through the versioned persister.
   */
  @OneToMany(
      targetEntity = DeviceEntity.class,
      cascade = CascadeType.REFRESH,
      fetch = FetchType.LAZY,
      mappedBy = "site")
  @Persister(impl = OneToManyVersionedPersister.class)
  private Set<DeviceEntity> devices = new HashSet<DeviceEntity>();

  /**
   * Version hash of the devices relation, and the revision that last updated it.
   */
  @OptimisticLock(excluded = true)
  @Column(name = "DEVICES_HASH")
  private Long devicesHash;

  // Like devicesHash, excluded from optimistic locking, so recording a new revision for the
  // relation does not by itself bump this row's version.
  @OptimisticLock(excluded = true)
  @Column(name = "DEVICES_HUR")
  private Long devicesHUR;

  // No-argument constructor used by Hibernate and by VersionedModelProvider.initialise, where
  // creating an instance is what triggers the static block.
  public SiteEntity() {
  }

  public SiteEntity(String name) {
    super(name);
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public Set<DeviceEntity> getDevices() {
    return devices;
  }

  public void setDevices(Set<DeviceEntity> devices) {
    this.devices = devices;
  }

  @Transient
  public boolean addDevice(DeviceEntity device) {
    // Set.add returns false when an equal device is already present; the device's site is then
    // left as is and false is returned.
    if (getDevices().add(device)) {
      // The device holds the owning end (mappedBy = "site"), so only this call makes the link
      // reach the database; adding to the set alone would not persist it.
      device.setSite(this);
      return true;
    }
    return false;
  }

  @Transient
  public boolean removeDevice(DeviceEntity device) {
    if (getDevices().remove(device)) {
      // Only clears the device's site when it still points at this site, so a device already moved
      // elsewhere keeps its new site.
      if (device.getSite() != null && device.getSite().equals(this)) {
        device.setSite(null);
      }
      return true;
    }
    return false;
  }

  @Override
  @Transient
  public void setHashForRelation(String relationshipName, Long hashValue) {
    // Only the devices relation is stored in a field of this class; any other name, unknown ones
    // included, goes to the superclass.
    if (Site.DEVICES.equals(relationshipName)) {
      devicesHash = hashValue;
    } else {
      super.setHashForRelation(relationshipName, hashValue);
    }
  }

  @Override
  @Transient
  public Long getHashForRelation(String relationshipName) {
    return Site.DEVICES.equals(relationshipName) ? devicesHash : super.getHashForRelation(relationshipName);
  }

  @Override
  @Transient
  public void setHURForRelation(String relationshipName, Long revision) {
    if (Site.DEVICES.equals(relationshipName)) {
      devicesHUR = revision;
    } else {
      super.setHURForRelation(relationshipName, revision);
    }
  }

  @Override
  @Transient
  public Long getHURForRelation(String relationshipName) {
    return Site.DEVICES.equals(relationshipName) ? devicesHUR : super.getHURForRelation(relationshipName);
  }

  @Override
  @Transient
  public Map<String, Object> getUniqueKeyParameters() {
    // A fresh map on each call, holding only the NAME key; a null name is put in as null.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put(DomainObject.NAME, getName());
    return parameters;
  }

  @Override
  public void verifyKeyFieldsPopulated() throws UniqueKeyException {
    // Null and "" are rejected, but a name of only spaces passes.
    if (getName() == null || getName().isEmpty()) {
      throw new UniqueKeyException("Site name is not set");
    }
  }

  @Override
  @Transient
  protected Class<? extends DomainObject> getDomainClass() {
    return DOMAIN_CLASS;
  }

  @Override
  protected Class<? extends InventoryEntity> getEntityClass() {
    return SiteEntity.class;
  }

  @Override
  public Site getDomainObject() {
    return (Site) super.getDomainObject();
  }

  public void clearRelations() {
    // the devices refer to the site, not the other way round
  }

  @Override
  public EntityMetaData getEntityMetaData() {
    return ENTITY_METADATA;
  }

  @Override
  public String toString() {
    // Shows the object id, not the revision, so two versions of the same site print alike.
    return "Site [id=" + getObjectId() + ", name=" + getName() + "]";
  }

}
