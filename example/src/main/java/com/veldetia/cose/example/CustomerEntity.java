/*
 * This Hibernate entity stores a customer's email and active flag in CUSTOMER, its notes as a
 * separate one-to-one CLOB entity in CUSTOMER_NOTES, and its purchases as the inverse side mapped
 * by the purchase's customer field. Loading the class runs its static initialiser, which registers
 * it with Customer through setEntityClass and builds empty entity metadata, so Customer can only
 * create entities after this class is loaded. addPurchase and removePurchase keep both ends of the
 * relation in step by setting the purchase's customer, and Purchase.setCustomer changes the
 * relation only through them. Name is the unique key: it is checked by verifyKeyFieldsPopulated,
 * returned by getUniqueKeyParameters and searched by the named queries.
 */
package com.veldetia.cose.example;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.hibernate.UnversionedHibernateClob;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.model.CoseClobType;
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
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Hibernate entity of {@link Customer}, stored in table CUSTOMER; its notes are stored in table CUSTOMER_NOTES.
 */
@Entity(name = "com.veldetia.cose.example.CustomerEntity")
@Table(name = "CUSTOMER",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME" }))
@NamedQueries({
    // The queries carry Customer's name as a prefix, not the entity's; findByPartialName passes
    // the parameter to LIKE unchanged, so the caller supplies wildcards, for example "AC%".
    @NamedQuery(name = "com.veldetia.cose.example.Customer.findByExactName",
        query = "SELECT t FROM com.veldetia.cose.example.CustomerEntity t WHERE t.name = :name"),
    @NamedQuery(name = "com.veldetia.cose.example.Customer.findByPartialName",
        query = "SELECT t FROM com.veldetia.cose.example.CustomerEntity t WHERE t.name LIKE :name")
})
public class CustomerEntity extends UnversionedHibernateEntity {

  private static final long serialVersionUID = 1L;

  private static Class<? extends DomainObject> DOMAIN_CLASS;

  protected static final EntityMetaData ENTITY_METADATA;

  static {
    DOMAIN_CLASS = Customer.class;

    // Runs once, when the class is initialised; any instantiation such as ExampleModelProvider's
    // new CustomerEntity() triggers it.
    Customer.setEntityClass(CustomerEntity.class);
    // Every map and set in this metadata is empty.
    ENTITY_METADATA = new EntityMetaData(CustomerEntity.class, Collections.<String, String> emptyMap(),
        Collections.<String, String> emptyMap(), Collections.<String> emptySet(), Collections.<String> emptySet(),
        Collections.<String, String> emptyMap());
  }

  // The column holds at most 100 characters.
  @Column(name = "EMAIL", length = 100)
  private String email;

  @Column(name = "ACTIVE")
  private boolean active;

  /**
   * Notes on the customer; a LOB entity of its own, replaced as a whole when the notes are set.
   */
  @OneToOne(
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.LAZY)
  @JoinColumn(name = "NOTES_ID",
      referencedColumnName = "OBJECT_ID",
      nullable = true)
  private CustomerNotesClob notes;

  /**
   * Purchases of the customer; the inverse end of {@link PurchaseEntity#getCustomer()}.
   */
  @OneToMany(
      targetEntity = PurchaseEntity.class,
      cascade = CascadeType.REFRESH,
      fetch = FetchType.LAZY,
      mappedBy = "customer")
  private Set<PurchaseEntity> purchases = new HashSet<PurchaseEntity>();

  // JPA needs a no-argument constructor to build instances when loading rows.
  public CustomerEntity() {
  }

  public CustomerEntity(String name) {
    super(name);
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public CoseClobType getNotes() {
    // Returns the mapped clob entity itself; Customer.getNotes copies it before handing it out.
    return notes;
  }

  /**
   * Stores a copy of the given CLOB as the notes; null removes them.
   */
  public void setNotes(CoseClobType notes) {
    // Passing in the object already held does nothing, rather than copying it into a new clob and
    // dropping the old one.
    if (notes == this.notes) {
      return;
    }
    // The copy is taken from the argument before the old clob is detached.
    CustomerNotesClob newNotes = (notes != null ? new CustomerNotesClob(notes) : null);
    if (this.notes != null) {
      // The old clob goes to removeInnerEntity and the new one to addInnerEntity before the field
      // changes; with orphanRemoval, JPA deletes the old CUSTOMER_NOTES row once nothing refers to
      // it.
      removeInnerEntity(this.notes);
    }
    if (newNotes != null) {
      addInnerEntity(newNotes);
    }
    this.notes = newNotes;
  }

  public Set<PurchaseEntity> getPurchases() {
    // Returns the live set, so changes to it change the mapping directly.
    return purchases;
  }

  @Override
  public Object getRelation(String relationName) {
    return Customer.PURCHASES.equals(relationName) ? purchases : super.getRelation(relationName);
  }

  public void setPurchases(Set<PurchaseEntity> purchases) {
    this.purchases = purchases;
  }

  @Transient
  public boolean addPurchase(PurchaseEntity purchase) {
    // The set follows PurchaseEntity's equals; when the purchase is already present its customer
    // is not set again and false is returned.
    if (getPurchases().add(purchase)) {
      purchase.setCustomer(this);
      return true;
    }
    return false;
  }

  @Transient
  public boolean removePurchase(PurchaseEntity purchase) {
    if (getPurchases().remove(purchase)) {
      // A purchase that already points at another customer keeps that customer.
      if (purchase.getCustomer() != null && purchase.getCustomer().equals(this)) {
        purchase.setCustomer(null);
      }
      return true;
    }
    return false;
  }

  @Override
  @Transient
  public Map<String, Object> getUniqueKeyParameters() {
    // A single NAME entry, matching the unique key in Customer's metadata.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put(DomainObject.NAME, getName());
    return parameters;
  }

  @Override
  public void verifyKeyFieldsPopulated() throws UniqueKeyException {
    // A null or empty name throws; a name of only spaces passes this check.
    if (getName() == null || getName().isEmpty()) {
      throw new UniqueKeyException("Customer name is not set");
    }
  }

  @Override
  @Transient
  protected Class<? extends DomainObject> getDomainClass() {
    return DOMAIN_CLASS;
  }

  @Override
  protected Class<? extends InventoryEntity> getEntityClass() {
    return CustomerEntity.class;
  }

  @Override
  public Customer getDomainObject() {
    // Fails with ClassCastException if the superclass holds a domain object that is not a
    // Customer.
    return (Customer) super.getDomainObject();
  }

  public void clearRelations() {
    // the purchases refer to the customer, not the other way round
  }

  @Override
  public EntityMetaData getEntityMetaData() {
    return ENTITY_METADATA;
  }

  @Override
  public String toString() {
    return "Customer [id=" + getObjectId() + ", name=" + getName() + "]";
  }

  /**
   * The CLOB entity holding a customer's notes. It is nested in the entity class so that the domain manager factory
   * maps it along with the entity.
   */
  @Entity(name = "com.veldetia.cose.example.CustomerNotesClob")
  @Table(name = "CUSTOMER_NOTES")
  public static class CustomerNotesClob extends UnversionedHibernateClob {

    private static final long serialVersionUID = 1L;

    public CustomerNotesClob() {
    }

    public CustomerNotesClob(CoseClobType existingClob) {
      // Built from the given clob by the superclass constructor; setNotes creates one for each new
      // value.
      super(existingClob);
    }
  }

}
