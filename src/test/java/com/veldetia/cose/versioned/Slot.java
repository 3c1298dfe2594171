/*
 * Domain-side view of a slot that keeps its state in a SlotEntity: getters call checkRead and then
 * read through the entity, while setters write into it without that check. The static block builds
 * the class metadata once: a rack relation with Rack.SLOTS as its other end, name and label
 * attributes, and a unique key on name. The generic attribute and relation methods send LABEL and
 * RACK to the typed accessors and leave every other name to the superclass. ENTITY_CLASS is filled
 * in by SlotEntity's static block, so that class must be loaded before the no-argument constructor
 * or getEntityClass is used.
 */
package com.veldetia.cose.versioned;

import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.model.AttributeCategory;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.utils.UORParamString;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A slot of the versioned test model: a unique name, a label and the rack it is a composition child of.
 *
 * @see SlotEntity
 */
public class Slot extends VersionedDomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "label" attribute */
  public static final String LABEL = "label";
  /** name of the "rack" relation, the composition parent of the slot */
  public static final String RACK = "rack";

  /** entity class, set by {@link SlotEntity} when it is loaded */
  private static Class<? extends VersionedInventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    // Built in mutable temporaries, then wrapped unmodifiable when handed to ClassMetaData.
    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // Rack relation: target Rack, ManyToOne, zero or one rack, REFRESH cascade, with Rack.SLOTS
    // named as the opposite relation.
    relationMetaDataTmp.put(RACK, new RelationMetaData(Rack.class, RACK, RelationCategory.ASSOCIATION, "ManyToOne",
        RelationMultiplicity.ZeroToOne, true, Arrays.asList("REFRESH"), Rack.SLOTS, false, false));

    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name of the slot", String.class, null,
        AttributeCategory.BASIC, false);
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);

    attributeMetaDataTmp.put(LABEL, new AttributeMetaData(LABEL, "Label of the slot", String.class, null,
        AttributeCategory.BASIC, false));

    // One unique key, keyed by UORParamString(NAME), whose single element is the String name.
    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    uniqueKeysMetaData.put(new UORParamString(NAME), new UniqueKeyMetaData(uniqueKeyElements, false, Slot.class));

    CLASS_METADATA = new ClassMetaData(Slot.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "Slot", "A slot of a rack",
        uniqueKeysMetaData, false, true);
  }

  public Slot() {
    // ENTITY_CLASS is read at construction, so if SlotEntity has not been initialised yet, null is
    // what reaches the superclass.
    super(ENTITY_CLASS);
  }

  public Slot(SlotEntity entity) {
    super(entity);
  }

  @Override
  public SlotEntity getEntity() {
    return (SlotEntity) super.getEntity();
  }

  public String getLabel() {
    // The read check comes before the entity is touched; setLabel has no matching check.
    checkRead(LABEL);
    return getEntity().getLabel();
  }

  public void setLabel(String label) {
    getEntity().setLabel(label);
  }

  public Rack getRack() {
    checkRead(RACK);
    RackEntity targetEntity = getEntity().getRack();
    // Maps the rack entity back to its domain object; a slot without a rack gives null.
    return targetEntity != null ? targetEntity.getDomainObject() : null;
  }

  /**
   * Sets the rack; both ends of the relation are kept in step.
   */
  public void setRack(Rack rack) {
    // Detaches from the current rack first, then attaches through RackEntity.addSlot rather than
    // SlotEntity.setRack, so the rack's slot set moves with the slot; passing null only detaches,
    // and passing the current rack removes and re-adds it.
    RackEntity current = getEntity().getRack();
    if (current != null) {
      current.removeSlot(getEntity());
    }
    if (rack != null) {
      rack.getEntity().addSlot(getEntity());
    }
  }

  @Override
  public Set<? extends DomainObject> getCompositionParents() {
    Rack rack = getRack();
    // The rack is the only composition parent; without one the set is empty, never null.
    return rack != null ? Collections.singleton(rack) : Collections.<Rack> emptySet();
  }

  @Override
  public boolean addRelatedObject(String relationName, DomainObject domainObject) {
    if (RACK.equals(relationName)) {
      // Replaces any current rack and always reports true; an object that is not a Rack raises
      // ClassCastException.
      setRack((Rack) domainObject);
      return true;
    }
    return super.addRelatedObject(relationName, domainObject);
  }

  @Override
  public boolean removeRelatedObject(String relationName, DomainObject domainObject) {
    if (RACK.equals(relationName)) {
      // Removes only when the given object equals the current rack; null or any other rack returns
      // false and leaves the relation unchanged.
      if (domainObject != null && domainObject.equals(getRack())) {
        setRack(null);
        return true;
      }
      return false;
    }
    return super.removeRelatedObject(relationName, domainObject);
  }

  @Override
  public Object getRelation(String relationName) {
    if (RACK.equals(relationName)) {
      return getRack();
    }
    return super.getRelation(relationName);
  }

  @Override
  public void setRelation(String relationName, Object relation) {
    if (RACK.equals(relationName)) {
      setRack((Rack) relation);
    } else {
      super.setRelation(relationName, relation);
    }
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    if (LABEL.equals(attributeName)) {
      return getLabel();
    }
    return super.getAttributeValue(attributeName);
  }

  @Override
  public void setAttributeValue(String attributeName, Object attributeValue) {
    if (LABEL.equals(attributeName)) {
      // The value must be a String or null, otherwise the cast throws ClassCastException.
      setLabel((String) attributeValue);
    } else {
      super.setAttributeValue(attributeName, attributeValue);
    }
  }

  @Override
  public Class<? extends VersionedInventoryEntity> getEntityClass() {
    // Fails fast with IllegalStateException when SlotEntity has not registered itself yet.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    return Slot.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // Reads the name only when an entity is attached, so an empty slot prints as "Slot [null]".
    return "Slot [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends VersionedInventoryEntity> entityClass) {
    // Set-once rule: the first call stores any value, including null. Later calls pass only when
    // the class name matches the stored one, so registering the same class again is harmless,
    // while null or a different class throws. Names are compared, not Class objects.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
