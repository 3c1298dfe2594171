/*
 * Domain-object side of a rack; the data itself lives in RackEntity. The static block builds the
 * class metadata once: a required name that is also the only unique key, and a slots composition
 * relation whose inverse end is Slot.RACK. The typed accessor and the name-based relation methods
 * route "slots" to the entity's addSlot/removeSlot and pass any other name to the superclass.
 * ENTITY_CLASS must be registered through setEntityClass before the no-argument constructor is
 * used, because that constructor hands it to the superclass.
 */
package com.veldetia.cose.versioned;

import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.model.AttributeCategory;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectSet;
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
 * A rack of the versioned test model: a unique name and the slots it is composed of. The slots are composition
 * children of the rack, so a discrepancy of a slot on a branch makes the rack contain discrepancies there.
 *
 * @see RackEntity
 */
public class Rack extends VersionedDomainObject {

  private static final long serialVersionUID = 1L;

  /** name of the "slots" relation, the composition of the rack */
  public static final String SLOTS = "slots";

  /** entity class, set by {@link RackEntity} when it is loaded */
  private static Class<? extends VersionedInventoryEntity> ENTITY_CLASS;

  /** class metadata */
  protected static final ClassMetaData CLASS_METADATA;

  static {
    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // The relation targets Slot with the composition category and zero-to-many multiplicity,
    // cascades only REFRESH, and names Slot.RACK as its other end. RackEntity maps the same
    // relation with mappedBy "rack".
    relationMetaDataTmp.put(SLOTS, new RelationMetaData(Slot.class, SLOTS, RelationCategory.COMPOSITION, "OneToMany",
        RelationMultiplicity.ZeroToMany, false, Arrays.asList("REFRESH"), Slot.RACK, false, false));

    AttributeMetaData attributeData = new AttributeMetaData(NAME, "Name of the rack", String.class, null,
        AttributeCategory.BASIC, false);
    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put(NAME, attributeData);

    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    // The unique key has the name as its only element; RackEntity.getUniqueKeyParameters supplies
    // exactly this one value.
    uniqueKeyElements.put(NAME, new UniqueKeyMetaDataElement(NAME, String.class, false));
    uniqueKeysMetaData.put(new UORParamString(NAME), new UniqueKeyMetaData(uniqueKeyElements, false, Rack.class));

    // The relation and attribute maps are wrapped as unmodifiable, but the unique key map is
    // passed as it is.
    CLASS_METADATA = new ClassMetaData(Rack.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "Rack", "A rack composed of slots",
        uniqueKeysMetaData, false, true);
  }

  /**
   * ENTITY_CLASS is read when the object is constructed. If RackEntity has not been loaded yet,
   * null is passed to the superclass.
   */
  public Rack() {
    super(ENTITY_CLASS);
  }

  public Rack(RackEntity entity) {
    super(entity);
  }

  @Override
  public RackEntity getEntity() {
    return (RackEntity) super.getEntity();
  }

  /**
   * Each call checks read access and then wraps the entity's SlotEntity set, so callers work with
   * Slot objects.
   */
  public Set<Slot> getSlots() {
    checkRead(SLOTS);
    return new DomainObjectSet<Slot, SlotEntity>(getEntity().getSlots(), this, SLOTS);
  }

  /**
   * The composition children are exactly the slots relation, which is how slot discrepancies count
   * toward the rack.
   */
  @Override
  public Set<? extends DomainObject> getCompositionChildren() {
    return getSlots();
  }

  @Override
  public boolean addRelatedObject(String relationName, DomainObject domainObject) {
    if (SLOTS.equals(relationName)) {
      // The object is cast to Slot, so passing anything else for "slots" throws a
      // ClassCastException.
      return getEntity().addSlot(((Slot) domainObject).getEntity());
    }
    return super.addRelatedObject(relationName, domainObject);
  }

  @Override
  public boolean removeRelatedObject(String relationName, DomainObject domainObject) {
    if (SLOTS.equals(relationName)) {
      return getEntity().removeSlot(((Slot) domainObject).getEntity());
    }
    return super.removeRelatedObject(relationName, domainObject);
  }

  @Override
  public Object getRelation(String relationName) {
    if (SLOTS.equals(relationName)) {
      return getSlots();
    }
    return super.getRelation(relationName);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setRelation(String relationName, Object relation) {
    if (SLOTS.equals(relationName)) {
      // The current contents are replaced by clearing and then adding. The unchecked cast requires
      // the argument to be a Set of Slot.
      getSlots().clear();
      getSlots().addAll((Set<Slot>) relation);
    } else {
      super.setRelation(relationName, relation);
    }
  }

  @Override
  public Class<? extends VersionedInventoryEntity> getEntityClass() {
    // Without a registered entity class the object cannot name its data-access class, so this
    // fails fast.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  public ClassMetaData getClassMetaData() {
    return Rack.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // The null-entity guard keeps toString usable before an entity is attached.
    return "Rack [" + (getEntity() != null ? getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<? extends VersionedInventoryEntity> entityClass) {
    // The entity class can be set only once. Setting it again with a class of the same name is
    // accepted, but passing null or a different class after it is set throws an exception. For
    // example, RackEntity followed by RackEntity passes, while RackEntity followed by SlotEntity
    // throws.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized", ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

}
