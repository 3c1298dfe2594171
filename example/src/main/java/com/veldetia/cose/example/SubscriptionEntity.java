/*
 * Maps a subscription onto its own SUBSCRIPTION table as a subclass of PurchaseEntity, adding no
 * columns of its own. Superclass initialization runs first, so PurchaseEntity has already
 * registered itself with Purchase before this class's static block registers SubscriptionEntity
 * with Subscription.
 */
package com.veldetia.cose.example;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;

import java.util.Collections;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Hibernate entity of {@link Subscription}, stored in table SUBSCRIPTION: a subclass of {@link PurchaseEntity},
 * mapped table per class, so PurchaseEntity is queried as the union of both tables.
 */
@Entity(name = "com.veldetia.cose.example.SubscriptionEntity")
@Table(name = "SUBSCRIPTION",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME" }))
@NamedQueries({
    // Only the exact-name query is declared for this class; the NAME constraint on this table
    // enforces uniqueness within SUBSCRIPTION rows alone.
    @NamedQuery(name = "com.veldetia.cose.example.Subscription.findByExactName",
        query = "SELECT t FROM com.veldetia.cose.example.SubscriptionEntity t WHERE t.name = :name")
})
public class SubscriptionEntity extends PurchaseEntity {

  private static final long serialVersionUID = 1L;

  // Private statics are not inherited, so this field sits beside PurchaseEntity's own, and
  // getDomainClass is overridden to read this one.
  private static Class<? extends DomainObject> DOMAIN_CLASS;

  protected static final EntityMetaData ENTITY_METADATA;

  static {
    DOMAIN_CLASS = Subscription.class;

    // Subscription.setEntityClass accepts the same class name again, but throws
    // IllegalStateException if a different entity class was already registered.
    Subscription.setEntityClass(SubscriptionEntity.class);
    ENTITY_METADATA = new EntityMetaData(SubscriptionEntity.class, Collections.<String, String> emptyMap(),
        Collections.<String, String> emptyMap(), Collections.<String> emptySet(), Collections.<String> emptySet(),
        Collections.<String, String> emptyMap());
  }

  public SubscriptionEntity() {
  }

  public SubscriptionEntity(String name) {
    super(name);
  }

  @Override
  @Transient
  protected Class<? extends DomainObject> getDomainClass() {
    return DOMAIN_CLASS;
  }

  @Override
  protected Class<? extends InventoryEntity> getEntityClass() {
    return SubscriptionEntity.class;
  }

  @Override
  public Subscription getDomainObject() {
    // Narrows the inherited result from Purchase to Subscription.
    return (Subscription) super.getDomainObject();
  }

  @Override
  public EntityMetaData getEntityMetaData() {
    return ENTITY_METADATA;
  }

  @Override
  public String toString() {
    return "Subscription [id=" + getObjectId() + ", name=" + getName() + "]";
  }

}
