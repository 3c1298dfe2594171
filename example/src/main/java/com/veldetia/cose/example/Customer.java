/*
 * The Customer domain object wraps a CustomerEntity and exposes the email, active and notes
 * attributes and the purchases relation in two ways: through typed accessors and through the
 * name-keyed getAttributeValue, setAttributeValue and getRelation, which dispatch to those
 * accessors. The static initialiser builds the class metadata: a zero-to-many association to
 * Purchase whose inverse is Purchase.CUSTOMER, four attributes and a unique key on name. The
 * entity class is shared static state that CustomerEntity's static initialiser hands over through
 * setEntityClass, and the no-argument constructor and getEntityClass read it. Readers call
 * checkRead with the attribute name before touching the entity, while setters write straight
 * through.
 */
package com.veldetia.cose.example;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.AttributeCategory;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.CoseClob;
import com.veldetia.cose.model.CoseClobType;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectSet;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.utils.UORParamString;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A customer of the example model: a unique name, an e-mail address, whether the customer is active, free text notes
 * (a CLOB) and the purchases the customer made.
 *
 * @see CustomerEntity
 */
public class Customer extends DomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "email" attribute */
  public static final String EMAIL = "email";
  /** name of the "active" attribute */
  public static final String ACTIVE = "active";
  /** name of the "notes" attribute */
  public static final String NOTES = "notes";
  /** name of the "purchases" relation */
  public static final String PURCHASES = "purchases";

  /** entity class, set by {@link CustomerEntity} when it is loaded */
  private static Class<? extends InventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    // Define class's metadata

    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // The inverse name Purchase.CUSTOMER pairs this end with the customer relation Purchase
    // declares, and the REFRESH cascade listed here matches the cascade on CustomerEntity's
    // purchases mapping.
    RelationMetaData relation =
        new RelationMetaData(Purchase.class, PURCHASES, RelationCategory.ASSOCIATION, "OneToMany",
            RelationMultiplicity.ZeroToMany, false, Arrays.asList("REFRESH"), Purchase.CUSTOMER, false, false);
    relationMetaDataTmp.put(PURCHASES, relation);

    // NAME is inherited from DomainObject; it is the only attribute here given validation
    // constraints, the other three are registered without any.
    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name of the customer", String.class, null,
        AttributeCategory.BASIC, false);
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);

    attributeMetaDataTmp.put(EMAIL, new AttributeMetaData(EMAIL, "E-mail address of the customer", String.class, null,
        AttributeCategory.BASIC, false));
    attributeMetaDataTmp.put(ACTIVE, new AttributeMetaData(ACTIVE, "Whether the customer still buys", Boolean.class,
        null, AttributeCategory.BASIC, false));
    // Notes are described by the CoseClobType interface the accessors use, not by the
    // CustomerNotesClob entity that stores them.
    attributeMetaDataTmp.put(NOTES, new AttributeMetaData(NOTES, "Free text notes on the customer", CoseClobType.class,
        null, AttributeCategory.BASIC, false));

    // The single unique key is on name alone, matching the map
    // CustomerEntity.getUniqueKeyParameters builds and the NAME unique constraint on the CUSTOMER
    // table.
    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    uniqueKeysMetaData.put(new UORParamString(NAME), new UniqueKeyMetaData(uniqueKeyElements, false, Customer.class));

    CLASS_METADATA = new ClassMetaData(Customer.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "Customer", "A customer who places purchases",
        uniqueKeysMetaData, false, true);
  }

  /**
   * Passes ENTITY_CLASS as it stands, which is null until CustomerEntity has been loaded and has
   * called setEntityClass.
   */
  public Customer() {
    super(ENTITY_CLASS);
  }

  public Customer(CustomerEntity entity) {
    super(entity);
  }

  /**
   * Throws ClassCastException if the wrapped entity is not a CustomerEntity.
   */
  @Override
  public CustomerEntity getEntity() {
    return (CustomerEntity) super.getEntity();
  }

  public String getEmail() {
    checkRead(EMAIL);
    return getEntity().getEmail();
  }

  /**
   * Setters make no checkRead call; only the readers check access.
   */
  public void setEmail(String email) {
    getEntity().setEmail(email);
  }

  /**
   * The entity stores a primitive, so a new customer reads as false until set.
   */
  public boolean isActive() {
    checkRead(ACTIVE);
    return getEntity().isActive();
  }

  public void setActive(boolean active) {
    getEntity().setActive(active);
  }

  /**
   * Returns the notes; read the text with {@link CoseClobType#getClobData()} while the transaction is open.
   */
  public CoseClobType getNotes() {
    checkRead(NOTES);
    // The stored CustomerNotesClob entity goes through CoseClob.copy instead of being handed out
    // as it is.
    return CoseClob.copy(getEntity().getNotes());
  }

  /**
   * Replaces the notes with a copy of the given CLOB, e.g. a {@link com.veldetia.cose.model.CoseClob}.
   */
  public void setNotes(CoseClobType notes) {
    // CustomerEntity.setNotes wraps the value in a new CustomerNotesClob and replaces the old
    // notes entity; null removes the notes.
    getEntity().setNotes(notes);
  }

  public Set<Purchase> getPurchases() {
    checkRead(PURCHASES);
    // A new wrapper is built on each call around the entity's own purchases set, together with
    // this customer and the relation name.
    return new DomainObjectSet<Purchase, PurchaseEntity>(getEntity().getPurchases(), this, PURCHASES);
  }

  @Override
  public boolean addRelatedObject(String relationName, DomainObject domainObject) {
    if (PURCHASES.equals(relationName)) {
      // A non-Purchase argument fails the cast; false comes back when the purchase is already in
      // the set, otherwise addPurchase also points the purchase at this customer.
      return getEntity().addPurchase(((Purchase) domainObject).getEntity());
    }
    return super.addRelatedObject(relationName, domainObject);
  }

  @Override
  public boolean removeRelatedObject(String relationName, DomainObject domainObject) {
    if (PURCHASES.equals(relationName)) {
      // removePurchase clears the purchase's customer only if it still points at this customer.
      return getEntity().removePurchase(((Purchase) domainObject).getEntity());
    }
    return super.removeRelatedObject(relationName, domainObject);
  }

  @Override
  public Object getRelation(String relationName) {
    // Returns Purchase domain objects, whereas CustomerEntity.getRelation returns the raw entity
    // set.
    if (PURCHASES.equals(relationName)) {
      return getPurchases();
    }
    return super.getRelation(relationName);
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    // Names not handled here, NAME among them, fall through to the superclass.
    if (EMAIL.equals(attributeName)) {
      return getEmail();
    } else if (ACTIVE.equals(attributeName)) {
      return isActive();
    } else if (NOTES.equals(attributeName)) {
      return getNotes();
    }
    return super.getAttributeValue(attributeName);
  }

  @Override
  public void setAttributeValue(String attributeName, Object attributeValue) {
    if (EMAIL.equals(attributeName)) {
      setEmail((String) attributeValue);
    } else if (ACTIVE.equals(attributeName)) {
      // A null value fails when the Boolean is unboxed for setActive, since the attribute is a
      // primitive.
      setActive((Boolean) attributeValue);
    } else if (NOTES.equals(attributeName)) {
      setNotes((CoseClobType) attributeValue);
    } else {
      super.setAttributeValue(attributeName, attributeValue);
    }
  }

  @Override
  public Class<? extends InventoryEntity> getEntityClass() {
    // Fails fast when CustomerEntity was never loaded, rather than returning null.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    // Named through the class, so ExtendedCustomer, which does not override this, reports the same
    // metadata.
    return Customer.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // The guard lets toString run on an object that has no entity.
    return "Customer [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends InventoryEntity> entityClass) {
    // The first call accepts any value, null included; later calls pass only with a class of the
    // same name. For example, CustomerEntity then CustomerEntity again passes, while
    // CustomerEntity then PurchaseEntity, or then null, throws. Comparing names rather than Class
    // objects lets a same-named class from another class loader through.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
