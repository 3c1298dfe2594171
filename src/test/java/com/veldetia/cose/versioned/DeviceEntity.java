/*
 * Versioned Hibernate entity of Device, mapped to table DEVICE, with a lazy many-to-one reference
 * to a site version. Loading this class registers it with Device, which is what lets Device's
 * no-arg constructor and getEntityClass work. Setting a site here changes only this end;
 * SiteEntity.addDevice and removeDevice, called from Device.setSite, keep both ends in step. The
 * unique key is the name alone, and verifyKeyFieldsPopulated refuses a device whose name is
 * missing or empty.
 */
package com.veldetia.cose.versioned;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Versioned Hibernate entity of {@link Device}, stored in table DEVICE. The site is referred to by the two part key
 * of a site version (object id and revision).
 */
@Entity(name = "com.veldetia.cose.versioned.DeviceEntity")
@Table(name = "DEVICE")
@NamedQueries({
    // Named after the Device domain class but querying the entity; the partial-name query uses
    // LIKE, so the caller supplies any wildcards.
    @NamedQuery(name = "com.veldetia.cose.versioned.Device.findByExactName",
        query = "SELECT t FROM com.veldetia.cose.versioned.DeviceEntity t WHERE t.name = :name"),
    @NamedQuery(name = "com.veldetia.cose.versioned.Device.findByPartialName",
        query = "SELECT t FROM com.veldetia.cose.versioned.DeviceEntity t WHERE t.name LIKE :name")
})
public class DeviceEntity extends VersionedHibernateEntity {

  private static final long serialVersionUID = 1L;

  private static Class<? extends DomainObject> DOMAIN_CLASS;

  protected static final EntityMetaData ENTITY_METADATA;

  static {
    DOMAIN_CLASS = Device.class;

    // Calling into Device here also runs Device's static initializer if it has not run yet, so
    // Device's metadata is built before this registration.
    Device.setEntityClass(DeviceEntity.class);
    ENTITY_METADATA = new EntityMetaData(DeviceEntity.class, Collections.<String, String> emptyMap(),
        Collections.<String, String> emptyMap(), Collections.<String> emptySet(), Collections.<String> emptySet(),
        Collections.<String, String> emptyMap());
  }

  /**
   * Site of the device; the owning end of {@link SiteEntity#getDevices()}.
   */
  @ManyToOne(
      cascade = CascadeType.REFRESH,
      fetch = FetchType.LAZY)
  @JoinColumns({
      // Both columns are nullable, so a device may have no site; when set, together they refer to
      // one revision of the site.
      @JoinColumn(name = "SITE_ID", referencedColumnName = "OBJECT_ID", nullable = true),
      @JoinColumn(name = "SITE_REVISION_ID", referencedColumnName = "REVISION_ID", nullable = true)
  })
  private SiteEntity site;

  // No-argument constructor for Hibernate to build instances when loading rows.
  public DeviceEntity() {
  }

  public DeviceEntity(String name) {
    super(name);
  }

  public SiteEntity getSite() {
    return site;
  }

  /**
   * Sets this end of the relation only; use {@link SiteEntity#addDevice(DeviceEntity)} to set both.
   */
  public void setSite(SiteEntity site) {
    // Changes this end only, leaving the site's device collection as it is.
    this.site = site;
  }

  @Override
  @Transient
  public Map<String, Object> getUniqueKeyParameters() {
    // The name is the only key part, matching the unique key declared in Device's metadata.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put(DomainObject.NAME, getName());
    return parameters;
  }

  @Override
  public void verifyKeyFieldsPopulated() throws UniqueKeyException {
    // An empty name is refused like a missing one, so "" can never serve as a device's key.
    if (getName() == null || getName().isEmpty()) {
      throw new UniqueKeyException("Device name is not set");
    }
  }

  @Override
  @Transient
  protected Class<? extends DomainObject> getDomainClass() {
    return DOMAIN_CLASS;
  }

  @Override
  protected Class<? extends InventoryEntity> getEntityClass() {
    return DeviceEntity.class;
  }

  @Override
  public Device getDomainObject() {
    return (Device) super.getDomainObject();
  }

  public void clearRelations() {
    // Clears only this end, as setSite does here.
    setSite(null);
  }

  @Override
  public EntityMetaData getEntityMetaData() {
    return ENTITY_METADATA;
  }

  @Override
  public String toString() {
    return "Device [id=" + getObjectId() + ", name=" + getName() + "]";
  }

}
