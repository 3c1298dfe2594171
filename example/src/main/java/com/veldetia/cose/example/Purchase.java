/*
 * The Purchase domain object wraps a PurchaseEntity and exposes amount, orderedOn, status (a
 * static enumeration of PurchaseStatus) and a many-to-one customer relation whose inverse is
 * Customer.PURCHASES. Like Customer, it gets its entity class from PurchaseEntity through
 * setEntityClass and builds fixed metadata in its static initialiser. setCustomer is the single
 * place where the customer relation changes: addRelatedObject, removeRelatedObject and setRelation
 * all go through it, and it edits the relation only through CustomerEntity.addPurchase and
 * removePurchase, which set the purchase's own customer field. A protected constructor lets
 * subclasses such as Subscription create an entity of their own class.
 */
package com.veldetia.cose.example;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.AttributeCategory;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.utils.UORParamString;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A purchase (an order) of the example model: a unique name, an amount, the date it was ordered on, its status and
 * the customer who placed it.
 *
 * @see PurchaseEntity
 */
public class Purchase extends DomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "amount" attribute */
  public static final String AMOUNT = "amount";
  /** name of the "orderedOn" attribute */
  public static final String ORDERED_ON = "orderedOn";
  /** name of the "status" attribute */
  public static final String STATUS = "status";
  /** name of the "customer" relation */
  public static final String CUSTOMER = "customer";

  /** entity class, set by {@link PurchaseEntity} when it is loaded */
  private static Class<? extends InventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    // Define class's metadata

    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // The inverse name Customer.PURCHASES pairs this end with the purchases relation declared in
    // Customer, and each purchase has at most one customer.
    RelationMetaData relation =
        new RelationMetaData(Customer.class, CUSTOMER, RelationCategory.ASSOCIATION, "ManyToOne",
            RelationMultiplicity.OneToOne, true, Arrays.asList("REFRESH"), Customer.PURCHASES, false, false);
    relationMetaDataTmp.put(CUSTOMER, relation);

    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name (number) of the purchase", String.class, null,
        AttributeCategory.BASIC, false);
    // As in Customer, only the name attribute carries validation constraints.
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);

    attributeMetaDataTmp.put(AMOUNT, new AttributeMetaData(AMOUNT, "Amount of the purchase", BigDecimal.class, null,
        AttributeCategory.BASIC, false));
    attributeMetaDataTmp.put(ORDERED_ON, new AttributeMetaData(ORDERED_ON, "Date the purchase was ordered on",
        Date.class, null, AttributeCategory.BASIC, false));
    // The category is STATIC_ENUMERATION and the allowed values are every PurchaseStatus constant,
    // in declaration order.
    attributeData = new AttributeMetaData(STATUS, "Status of the purchase", PurchaseStatus.class, null,
        AttributeCategory.STATIC_ENUMERATION, false);
    attributeData.setStaticEnumeration(PurchaseStatus.values(), AttributeCategory.STATIC_ENUMERATION);
    attributeMetaDataTmp.put(STATUS, attributeData);

    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    // The purchase name alone is unique across purchases, like the customer name for customers.
    uniqueKeysMetaData.put(new UORParamString(NAME), new UniqueKeyMetaData(uniqueKeyElements, false, Purchase.class));

    CLASS_METADATA = new ClassMetaData(Purchase.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "Purchase", "A purchase placed by a customer",
        uniqueKeysMetaData, false, true);
  }

  public Purchase() {
    super(ENTITY_CLASS);
  }

  public Purchase(PurchaseEntity entity) {
    super(entity);
  }

  /**
   * Creates a purchase of a subclass with a new entity of the subclass's entity class, e.g. {@link Subscription}.
   */
  protected Purchase(Class<? extends InventoryEntity> entityClass) {
    // The given entity class is used as is; Purchase's own ENTITY_CLASS is not consulted.
    super(entityClass);
  }

  @Override
  public PurchaseEntity getEntity() {
    // An entity supplied through a subclass must still be a PurchaseEntity for this cast to hold.
    return (PurchaseEntity) super.getEntity();
  }

  public BigDecimal getAmount() {
    checkRead(AMOUNT);
    // The amount is returned as stored, with no rounding or scale change, for example "135.00".
    return getEntity().getAmount();
  }

  public void setAmount(BigDecimal amount) {
    getEntity().setAmount(amount);
  }

  public Date getOrderedOn() {
    checkRead(ORDERED_ON);
    return getEntity().getOrderedOn();
  }

  public void setOrderedOn(Date orderedOn) {
    getEntity().setOrderedOn(orderedOn);
  }

  public PurchaseStatus getStatus() {
    checkRead(STATUS);
    return getEntity().getStatus();
  }

  public void setStatus(PurchaseStatus status) {
    getEntity().setStatus(status);
  }

  public Customer getCustomer() {
    checkRead(CUSTOMER);
    // The customer's domain object comes from the entity's getDomainObject, and null means no
    // customer.
    CustomerEntity targetEntity = getEntity().getCustomer();
    return targetEntity != null ? targetEntity.getDomainObject() : null;
  }

  /**
   * Sets the customer; both ends of the relation are kept in step.
   */
  public void setCustomer(Customer customer) {
    // The purchase's own customer field is never written here: removePurchase clears it and
    // addPurchase sets it. For example, moving from customer A to B removes the purchase from A,
    // which clears it, then adds it to B, which points it at B. setCustomer(null) only removes it,
    // and setting the same customer again removes and re-adds it.
    CustomerEntity current = getEntity().getCustomer();
    if (current != null) {
      // If the current customer's set does not contain this purchase, removePurchase returns false
      // and leaves the field alone, but addPurchase below still overwrites it.
      current.removePurchase(getEntity());
    }
    if (customer != null) {
      customer.getEntity().addPurchase(getEntity());
    }
  }

  @Override
  public boolean addRelatedObject(String relationName, DomainObject domainObject) {
    if (CUSTOMER.equals(relationName)) {
      // Always reports true, even when the customer is null or unchanged.
      setCustomer((Customer) domainObject);
      return true;
    }
    return super.addRelatedObject(relationName, domainObject);
  }

  @Override
  public boolean removeRelatedObject(String relationName, DomainObject domainObject) {
    if (CUSTOMER.equals(relationName)) {
      // Only the customer currently set is detached; any other object, or null, returns false and
      // changes nothing.
      if (domainObject != null && domainObject.equals(getCustomer())) {
        setCustomer(null);
        return true;
      }
      return false;
    }
    return super.removeRelatedObject(relationName, domainObject);
  }

  @Override
  public Object getRelation(String relationName) {
    if (CUSTOMER.equals(relationName)) {
      return getCustomer();
    }
    return super.getRelation(relationName);
  }

  @Override
  public void setRelation(String relationName, Object relation) {
    // A non-Customer value fails the cast, while null detaches the current customer.
    if (CUSTOMER.equals(relationName)) {
      setCustomer((Customer) relation);
    } else {
      super.setRelation(relationName, relation);
    }
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    // Names not handled here, NAME among them, fall through to the superclass.
    if (AMOUNT.equals(attributeName)) {
      return getAmount();
    } else if (ORDERED_ON.equals(attributeName)) {
      return getOrderedOn();
    } else if (STATUS.equals(attributeName)) {
      return getStatus();
    }
    return super.getAttributeValue(attributeName);
  }

  @Override
  public void setAttributeValue(String attributeName, Object attributeValue) {
    if (AMOUNT.equals(attributeName)) {
      setAmount((BigDecimal) attributeValue);
    } else if (ORDERED_ON.equals(attributeName)) {
      setOrderedOn((Date) attributeValue);
    } else if (STATUS.equals(attributeName)) {
      setStatus((PurchaseStatus) attributeValue);
    } else {
      super.setAttributeValue(attributeName, attributeValue);
    }
  }

  @Override
  public Class<? extends InventoryEntity> getEntityClass() {
    // Throws until PurchaseEntity has been loaded and has called setEntityClass.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    // Named through the class, so a subclass that does not override this reports Purchase's
    // metadata.
    return Purchase.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // The guard lets toString run without an entity.
    return "Purchase [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends InventoryEntity> entityClass) {
    // Same set-once rule as Customer: the first call takes any value, later calls pass only with a
    // class of the same name, so PurchaseEntity twice passes but a different class or null
    // afterwards throws.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
