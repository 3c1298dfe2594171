/*
 * Maps each version of a slot to a row of table SLOT; its only relation is a many-to-one to
 * RackEntity. That relation is joined on both the rack's object id and its revision id, so a slot
 * row points at one particular rack version. The static block registers SlotEntity with Slot and
 * builds metadata that lists Slot.RACK and has no relation hash or revision columns. setRack and
 * clearRelations change only this end; Slot.setRack is what keeps both ends in step. The unique
 * key is the name alone.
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
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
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
 * Versioned Hibernate entity of {@link Slot}, stored in table SLOT. The rack, its composition parent, is referred to
 * by the two part key of a rack version (object id and revision).
 */
@Entity(name = "com.veldetia.cose.versioned.SlotEntity")
@Table(name = "SLOT")
@NamedQueries({
    // As for sites, the partial-name query needs the caller to supply LIKE wildcards in :name.
    @NamedQuery(name = "com.veldetia.cose.versioned.Slot.findByExactName",
        query = "SELECT t FROM com.veldetia.cose.versioned.SlotEntity t WHERE t.name = :name"),
    @NamedQuery(name = "com.veldetia.cose.versioned.Slot.findByPartialName",
        query = "SELECT t FROM com.veldetia.cose.versioned.SlotEntity t WHERE t.name LIKE :name")
})
public class SlotEntity extends VersionedHibernateEntity {

  private static final long serialVersionUID = 1L;

  private static Class<? extends DomainObject> DOMAIN_CLASS;

  protected static final EntityMetaData ENTITY_METADATA;

  static {
    // Same registration pattern as SiteEntity: Slot.setEntityClass is called once, when this class
    // is initialised, and throws if another entity class was registered first.
    DOMAIN_CLASS = Slot.class;

    Slot.setEntityClass(SlotEntity.class);
    // Both relation hash and revision maps are empty because this class declares no such columns;
    // Slot.RACK is the only relation name the metadata lists.
    ENTITY_METADATA = new EntityMetaData(SlotEntity.class, Collections.<String, String> emptyMap(),
        Collections.<String, String> emptyMap(), Collections.singleton(Slot.RACK), Collections.<String> emptySet(),
        Collections.<String, String> emptyMap());
  }

  @Column(name = "LABEL", length = 100)
  private String label;

  /**
   * Rack of the slot; the owning end of {@link RackEntity#getSlots()}.
   */
  @ManyToOne(
      cascade = CascadeType.REFRESH,
      fetch = FetchType.LAZY)
  @JoinColumns({
      // Both columns are nullable so a slot may have no rack, and both must be set together to
      // reach a rack version, whose key is object id plus revision id.
      @JoinColumn(name = "RACK_ID", referencedColumnName = "OBJECT_ID", nullable = true),
      @JoinColumn(name = "RACK_REVISION_ID", referencedColumnName = "REVISION_ID", nullable = true)
  })
  private RackEntity rack;

  // No-argument constructor for Hibernate and for VersionedModelProvider.initialise.
  public SlotEntity() {
  }

  public SlotEntity(String name) {
    super(name);
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public RackEntity getRack() {
    return rack;
  }

  /**
   * Sets this end of the relation only; use {@link RackEntity#addSlot(SlotEntity)} to set both.
   */
  public void setRack(RackEntity rack) {
    this.rack = rack;
  }

  @Override
  @Transient
  public Set<? extends InventoryEntity> getCompositionParents() {
    // The rack, when set, is the only composition parent; otherwise an empty set.
    return rack != null ? Collections.singleton(rack) : Collections.<RackEntity> emptySet();
  }

  @Override
  @Transient
  public Map<String, Object> getUniqueKeyParameters() {
    // A fresh map with only the NAME key, as for sites.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put(DomainObject.NAME, getName());
    return parameters;
  }

  @Override
  public void verifyKeyFieldsPopulated() throws UniqueKeyException {
    // Null and "" are rejected; whitespace-only names pass.
    if (getName() == null || getName().isEmpty()) {
      throw new UniqueKeyException("Slot name is not set");
    }
  }

  @Override
  @Transient
  protected Class<? extends DomainObject> getDomainClass() {
    return DOMAIN_CLASS;
  }

  @Override
  protected Class<? extends InventoryEntity> getEntityClass() {
    return SlotEntity.class;
  }

  @Override
  public Slot getDomainObject() {
    return (Slot) super.getDomainObject();
  }

  public void clearRelations() {
    // Clears only this end; the rack's slot set is not touched here.
    setRack(null);
  }

  @Override
  public EntityMetaData getEntityMetaData() {
    return ENTITY_METADATA;
  }

  @Override
  public String toString() {
    return "Slot [id=" + getObjectId() + ", name=" + getName() + "]";
  }

}
