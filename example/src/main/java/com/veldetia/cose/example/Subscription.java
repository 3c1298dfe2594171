package com.veldetia.cose.example;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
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

/**
 * A subscription of the example model: a purchase that recurs. It has a purchase's attributes, relation and unique
 * name, all inherited, and none of its own; it gives the model a class hierarchy, which e.g. a query's
 * ClassFieldFilter restricts to some of its classes.
 *
 * @see SubscriptionEntity
 */
public class Subscription extends Purchase {

  private static final long serialVersionUID = 1L;

  /** entity class, set by {@link SubscriptionEntity} when it is loaded */
  private static Class<? extends InventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    // Define class's metadata: a purchase's attributes, relation and unique key, inherited from Purchase

    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp =
        new HashMap<String, AttributeMetaData>(Purchase.CLASS_METADATA.getAttributeMetaData());

    RelationMetaData relation =
        new RelationMetaData(Customer.class, CUSTOMER, RelationCategory.ASSOCIATION, "ManyToOne",
            RelationMultiplicity.OneToOne, true, Arrays.asList("REFRESH"), Customer.PURCHASES, false, true);
    relationMetaDataTmp.put(CUSTOMER, relation);

    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    uniqueKeysMetaData.put(new UORParamString(NAME), new UniqueKeyMetaData(uniqueKeyElements, true, Purchase.class));

    CLASS_METADATA = new ClassMetaData(Subscription.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "Subscription", "A purchase that recurs",
        uniqueKeysMetaData, false, false);
  }

  public Subscription() {
    super(ENTITY_CLASS);
  }

  public Subscription(SubscriptionEntity entity) {
    super(entity);
  }

  @Override
  public SubscriptionEntity getEntity() {
    return (SubscriptionEntity) super.getEntity();
  }

  @Override
  public Class<? extends InventoryEntity> getEntityClass() {
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    return Subscription.CLASS_METADATA;
  }

  @Override
  public String toString() {
    return "Subscription [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends InventoryEntity> entityClass) {
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
