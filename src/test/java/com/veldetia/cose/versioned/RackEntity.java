/*
 * Hibernate mapping of a rack in table RACK, where each row holds one version. Loading the class
 * runs the static block, which registers RackEntity with Rack and builds the entity metadata that
 * ties the slots relation to its hash and HUR fields. The slots set is the inverse side, mapped by
 * SlotEntity's rack and read through OneToManyVersionedPersister. addSlot and removeSlot keep both
 * ends in step. The hash and HUR accessors are dispatched on the relation name, and any name other
 * than slots goes to the superclass.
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
 * Versioned Hibernate entity of {@link Rack}, stored in table RACK: one row per version of a rack. Its slots are its
 * composition children.
 */
@Entity(name = "com.veldetia.cose.versioned.RackEntity")
@Table(name = "RACK")
@NamedQueries({
    // The exact-name query compares with =. The partial-name query uses LIKE, so the caller's
    // parameter must contain the wildcards.
    @NamedQuery(name = "com.veldetia.cose.versioned.Rack.findByExactName",
        query = "SELECT t FROM com.veldetia.cose.versioned.RackEntity t WHERE t.name = :name"),
    @NamedQuery(name = "com.veldetia.cose.versioned.Rack.findByPartialName",
        query = "SELECT t FROM com.veldetia.cose.versioned.RackEntity t WHERE t.name LIKE :name")
})
public class RackEntity extends VersionedHibernateEntity {

  private static final long serialVersionUID = 1L;

  private static Class<? extends DomainObject> DOMAIN_CLASS;

  protected static final EntityMetaData ENTITY_METADATA;

  static {
    DOMAIN_CLASS = Rack.class;

    // This registration is what makes new Rack() usable. It depends on RackEntity being loaded
    // first, and it must not conflict with an earlier registration of another class.
    Rack.setEntityClass(RackEntity.class);
    // The metadata links the slots relation to the field names "slotsHash" and "slotsHUR" declared
    // below, and lists slots in both single-element sets.
    ENTITY_METADATA = new EntityMetaData(RackEntity.class, Collections.singletonMap(Rack.SLOTS, "slotsHash"),
        Collections.singletonMap(Rack.SLOTS, "slotsHUR"), Collections.<String> emptySet(),
        Collections.singleton(Rack.SLOTS), Collections.singleton(Rack.SLOTS), Collections.<String, String> emptyMap());
  }

  /**
   * Slots of the rack; the inverse end of {@link SlotEntity#getRack()}, read through the versioned persister.
   */
  @OneToMany(
      targetEntity = SlotEntity.class,
      cascade = CascadeType.REFRESH,
      fetch = FetchType.LAZY,
      mappedBy = "rack")
  @Persister(impl = OneToManyVersionedPersister.class)
  private Set<SlotEntity> slots = new HashSet<SlotEntity>();

  /**
   * Version hash of the slots relation, and the revision that last updated it.
   */
  @OptimisticLock(excluded = true)
  @Column(name = "SLOTS_HASH")
  private Long slotsHash;

  // Both bookkeeping columns are excluded from optimistic locking, so updating only a hash or HUR
  // does not increment the entity's version.
  @OptimisticLock(excluded = true)
  @Column(name = "SLOTS_HUR")
  private Long slotsHUR;

  // The no-argument constructor is required by JPA to instantiate rows.
  public RackEntity() {
  }

  public RackEntity(String name) {
    super(name);
  }

  public Set<SlotEntity> getSlots() {
    return slots;
  }

  public void setSlots(Set<SlotEntity> slots) {
    this.slots = slots;
  }

  // The back reference is set only when the slot was not already in the set. A duplicate add
  // returns false and leaves the slot unchanged.
  @Transient
  public boolean addSlot(SlotEntity slot) {
    if (getSlots().add(slot)) {
      slot.setRack(this);
      return true;
    }
    return false;
  }

  @Transient
  public boolean removeSlot(SlotEntity slot) {
    // The slot's rack is cleared only if it still points to this rack, so a slot already
    // reassigned to another rack keeps its new owner.
    if (getSlots().remove(slot)) {
      if (slot.getRack() != null && slot.getRack().equals(this)) {
        slot.setRack(null);
      }
      return true;
    }
    return false;
  }

  @Override
  @Transient
  public Set<? extends InventoryEntity> getCompositionChildren() {
    return getSlots();
  }

  // Unknown relation names are delegated, so subclasses and the superclass keep their own hash
  // storage.
  @Override
  @Transient
  public void setHashForRelation(String relationshipName, Long hashValue) {
    if (Rack.SLOTS.equals(relationshipName)) {
      slotsHash = hashValue;
    } else {
      super.setHashForRelation(relationshipName, hashValue);
    }
  }

  @Override
  @Transient
  public Long getHashForRelation(String relationshipName) {
    return Rack.SLOTS.equals(relationshipName) ? slotsHash : super.getHashForRelation(relationshipName);
  }

  @Override
  @Transient
  public void setHURForRelation(String relationshipName, Long revision) {
    if (Rack.SLOTS.equals(relationshipName)) {
      slotsHUR = revision;
    } else {
      super.setHURForRelation(relationshipName, revision);
    }
  }

  @Override
  @Transient
  public Long getHURForRelation(String relationshipName) {
    return Rack.SLOTS.equals(relationshipName) ? slotsHUR : super.getHURForRelation(relationshipName);
  }

  // The parameters contain only the name, matching the single-element unique key declared in
  // Rack's metadata.
  @Override
  @Transient
  public Map<String, Object> getUniqueKeyParameters() {
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put(DomainObject.NAME, getName());
    return parameters;
  }

  @Override
  public void verifyKeyFieldsPopulated() throws UniqueKeyException {
    // A null name and an empty name are both rejected before any unique key check can use them.
    if (getName() == null || getName().isEmpty()) {
      throw new UniqueKeyException("Rack name is not set");
    }
  }

  @Override
  @Transient
  protected Class<? extends DomainObject> getDomainClass() {
    return DOMAIN_CLASS;
  }

  @Override
  protected Class<? extends InventoryEntity> getEntityClass() {
    return RackEntity.class;
  }

  @Override
  public Rack getDomainObject() {
    return (Rack) super.getDomainObject();
  }

  public void clearRelations() {
    // the slots refer to the rack, not the other way round
  }

  @Override
  public EntityMetaData getEntityMetaData() {
    return ENTITY_METADATA;
  }

  @Override
  public String toString() {
    return "Rack [id=" + getObjectId() + ", name=" + getName() + "]";
  }

}
