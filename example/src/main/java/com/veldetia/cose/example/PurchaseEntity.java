/*
 * Maps a purchase onto the PURCHASE table with an amount, an order date, a status and a required
 * customer, and ties that row to the domain class Purchase. The static initializer runs once, when
 * the JVM first initializes this class: it tells Purchase which entity class to use and builds one
 * metadata object that every instance shares. The name is the only unique key, enforced by the
 * NAME column constraint, by the named queries and by verifyKeyFieldsPopulated. The customer field
 * holds only this side of the link; CustomerEntity.addPurchase sets both sides.
 */
package com.veldetia.cose.example;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;
import com.veldetia.cose.validation.constraints.DateAfter;
import com.veldetia.cose.validation.constraints.DateBefore;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Hibernate entity of {@link Purchase}, stored in table PURCHASE ("ORDER" is an SQL keyword).
 */
@Entity(name = "com.veldetia.cose.example.PurchaseEntity")
@Table(name = "PURCHASE",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME" }))
@NamedQueries({
    // Both queries bind one parameter called name; the partial one uses LIKE, so the caller
    // supplies any wildcards, e.g. "Ord%" matches every name that starts with Ord.
    @NamedQuery(name = "com.veldetia.cose.example.Purchase.findByExactName",
        query = "SELECT t FROM com.veldetia.cose.example.PurchaseEntity t WHERE t.name = :name"),
    @NamedQuery(name = "com.veldetia.cose.example.Purchase.findByPartialName",
        query = "SELECT t FROM com.veldetia.cose.example.PurchaseEntity t WHERE t.name LIKE :name")
})
public class PurchaseEntity extends UnversionedHibernateEntity {

  private static final long serialVersionUID = 1L;

  private static Class<? extends DomainObject> DOMAIN_CLASS;

  protected static final EntityMetaData ENTITY_METADATA;

  static {
    DOMAIN_CLASS = Purchase.class;

    // Purchase learns its entity class only once this class has been initialized, so this class
    // must be loaded before the Purchase side asks for it.
    Purchase.setEntityClass(PurchaseEntity.class);
    // All maps and sets here are empty; the object is built once and returned by getEntityMetaData
    // for every instance.
    ENTITY_METADATA = new EntityMetaData(PurchaseEntity.class, Collections.<String, String> emptyMap(),
        Collections.<String, String> emptyMap(), Collections.<String> emptySet(), Collections.<String> emptySet(),
        Collections.<String, String> emptyMap());
  }

  // Precision 12 with scale 2 allows up to 10 digits before the point and 2 after, e.g.
  // 9999999999.99.
  @Column(name = "AMOUNT", precision = 12, scale = 2)
  private BigDecimal amount;

  /**
   * Date the purchase was ordered on; Bean Validation checks it at flush: after 2000-01-01, before 2100-01-01 (UTC).
   */
  @Column(name = "ORDERED_ON")
  @Temporal(TemporalType.TIMESTAMP)
  @DateAfter(longValue = 946684800000L)
  @DateBefore(longValue = 4102444800000L)
  private Date orderedOn;

  // The constant's name is stored, e.g. "SHIPPED", so renaming a PurchaseStatus constant leaves
  // old rows unreadable, and a name over 20 characters will not fit.
  @Column(name = "STATUS", length = 20)
  @Enumerated(EnumType.STRING)
  private PurchaseStatus status;

  /**
   * Customer who placed the purchase; the owning end of {@link CustomerEntity#getPurchases()}.
   */
  @ManyToOne(
      cascade = CascadeType.REFRESH,
      fetch = FetchType.LAZY)
  @JoinColumn(name = "CUSTOMER_ID",
      referencedColumnName = "OBJECT_ID",
      nullable = false)
  private CustomerEntity customer;

  public PurchaseEntity() {
  }

  public PurchaseEntity(String name) {
    super(name);
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public Date getOrderedOn() {
    return orderedOn;
  }

  public void setOrderedOn(Date orderedOn) {
    this.orderedOn = orderedOn;
  }

  public PurchaseStatus getStatus() {
    return status;
  }

  public void setStatus(PurchaseStatus status) {
    this.status = status;
  }

  public CustomerEntity getCustomer() {
    return customer;
  }

  @Override
  public Object getRelation(String relationName) {
    // Only the name Purchase.CUSTOMER is answered here; any other relation name goes to the
    // superclass.
    return Purchase.CUSTOMER.equals(relationName) ? customer : super.getRelation(relationName);
  }

  /**
   * Sets this end of the relation only; use {@link CustomerEntity#addPurchase(PurchaseEntity)} to set both.
   */
  public void setCustomer(CustomerEntity customer) {
    this.customer = customer;
  }

  @Override
  @Transient
  public Map<String, Object> getUniqueKeyParameters() {
    // A new map is built on each call, with the single key DomainObject.NAME, matching the unique
    // constraint on NAME.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put(DomainObject.NAME, getName());
    return parameters;
  }

  @Override
  public void verifyKeyFieldsPopulated() throws UniqueKeyException {
    // An empty name is rejected just like a null one.
    if (getName() == null || getName().isEmpty()) {
      throw new UniqueKeyException("Purchase name is not set");
    }
  }

  @Override
  @Transient
  protected Class<? extends DomainObject> getDomainClass() {
    // Reads this class's own static field, which is why SubscriptionEntity overrides the method to
    // report its own domain class.
    return DOMAIN_CLASS;
  }

  @Override
  protected Class<? extends InventoryEntity> getEntityClass() {
    return PurchaseEntity.class;
  }

  @Override
  public Purchase getDomainObject() {
    // SubscriptionEntity narrows this result further, to Subscription.
    return (Purchase) super.getDomainObject();
  }

  public void clearRelations() {
    // Clears only this side; the customer's collection of purchases is left as it was.
    setCustomer(null);
  }

  @Override
  public EntityMetaData getEntityMetaData() {
    return ENTITY_METADATA;
  }

  @Override
  public String toString() {
    // Shows only the id and name, so printing never touches the lazily fetched customer.
    return "Purchase [id=" + getObjectId() + ", name=" + getName() + "]";
  }

}
