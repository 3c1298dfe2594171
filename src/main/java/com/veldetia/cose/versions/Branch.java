package com.veldetia.cose.versions;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.RevisionEntity;
import com.veldetia.cose.exceptions.UniqueKeyException;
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
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.utils.UORParamString;
import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexProperty;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An object representing a sequence of revisions that define a subset of the overall inventory state.
 */
@FlexEntity
public class Branch extends DomainObject implements VersionedQueryContext {

  public static final String DEFAULT_BRANCH_NAME_PROPERTY = "cose.default_branch_name";
  public static final String DEFAULT_BRANCH_NAME = "Main";

  private static final long serialVersionUID = 1L;

  /**
   * Set once through setEntityClass; the no-argument constructor passes whatever it holds at that
   * moment.
   */
  @FlexTransient
  private static Class<? extends InventoryEntity> ENTITY_CLASS;

  /** name of "starting revision" field as visible externally */
  @FlexTransient
  public static final String STARTING_REVISION = "startingRevision";
  /** name of "revisions" field as visible externally */
  @FlexTransient
  public static final String REVISIONS = "revisions";


  /** class metadata */
  @FlexTransient
  @XmlTransient
  protected static final ClassMetaData CLASS_METADATA;

  // cached branch depth
  @FlexTransient
  private volatile int depth = -1;


  static {
    // Define class's metadata

    Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
    Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

    // One-to-many to Revision, mapped by Revision's "branch" property and cascading only REFRESH.
    RelationMetaData relation =
        new RelationMetaData(Revision.class, REVISIONS, RelationCategory.ASSOCIATION, "OneToMany",
            RelationMultiplicity.ZeroToMany, false, Arrays.asList("REFRESH"), "branch", false, false);
    relationMetaDataTmp.put(REVISIONS, relation);

    AttributeMetaData attributeData = new AttributeMetaData("name", "Name of Domain Object", String.class, null, AttributeCategory.BASIC, false);

    attributeData.setValidationConstraints(null, null, true, null, false, false);
    attributeMetaDataTmp.put("name", attributeData);

    Map<UORParamString, UniqueKeyMetaData> uniqueKeysMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();
    Map<String, UniqueKeyMetaDataElement> uniqueKeyElements = new HashMap<String, UniqueKeyMetaDataElement>();
    // The name is the only unique key element, and getUOR builds the reference from it.
    uniqueKeyElements.put("name", new UniqueKeyMetaDataElement("name", String.class, false));

    uniqueKeysMetaData.put(new UORParamString("name"), new UniqueKeyMetaData(uniqueKeyElements, false,
        Branch.class));

    CLASS_METADATA = new ClassMetaData(Branch.class, true, Collections.unmodifiableMap(relationMetaDataTmp),
        Collections.unmodifiableMap(attributeMetaDataTmp), "Branch", "A branch represents a sequence of Revisions - " +
        		"whether for changes on the main-line, or for planned changes",
        uniqueKeysMetaData, false, true);
  }


  /**
   * Call setEntityClass first, or a null entity class reaches the superclass constructor.
   */
  public Branch() {
    super(ENTITY_CLASS);
  }

  public Branch(BranchEntity entity) {
    super(entity);
  }

  @Override
  public BranchEntity getEntity() {
    return (BranchEntity) super.getEntity();
  }

  public Branch getRevertBranch() {
    BranchEntity targetEntity = getEntity().getRevertBranch();
    return targetEntity != null ? targetEntity.getDomainObject() : null;
  }

  public void setRevertBranch(Branch revertBranch) {
    BranchEntity entity = getEntity();

    if (revertBranch != null) {
      entity.setRevertBranch(revertBranch.getEntity());
    } else {
      entity.setRevertBranch(null);
    }
  }

  public Branch getRevertedBranch() {
    BranchEntity targetEntity = getEntity().getRevertedBranch();
    return targetEntity != null ? targetEntity.getDomainObject() : null;
  }

  @FlexProperty
  @XmlElementWrapper(name = REVISIONS)
  @XmlElementRef
  public Set<Revision> getRevisions() {
    // Returns a new wrapper on every call around the entity's revisions, bound to this branch and
    // the revisions property.
    return new DomainObjectSet<Revision, RevisionEntity>(getEntity().getRevisions(), this, REVISIONS);
  }

  @FlexProperty
  @XmlElement(name="branch")
  public Revision getStartingRevision() {
    RevisionEntity startingRevisionEntity = getEntity().getStartingRevision();
    return (startingRevisionEntity != null ? startingRevisionEntity.getDomainObject() : null);
  }


  /**
   * Adds the given object to the starting object set.
   * @param domainObject the starting object to be added
   */
  public void addStartingObject(VersionedDomainObject domainObject) {
    if (domainObject == null) {
      throw new IllegalArgumentException("Branch.addStartingObject() - missing domainObject argument");
    }
    getEntity().addStartingObject(domainObject.getEntity());
  }

  /**
   * Removes the given object from the starting object set.
   *
   * @param domainObject the starting object to be removed
   * @see Branch#addStartingObject(VersionedDomainObject)
   */
  public void removeStartingObject(VersionedDomainObject domainObject) {
    if (domainObject == null) {
      throw new IllegalArgumentException("Branch.removeStartingObject() - missing domainObject argument");
    }
    getEntity().removeStartingObject(domainObject.getEntity());
  }

  /**
   * Returns true if the branch is open, i.e. not closed.
   */
  @FlexProperty
  @XmlElement(name="open")
  public boolean isOpen() {
    return !getEntity().isClosed();
  }

  /**
   * Returns true if the branch is the main branch.
   */
  @FlexProperty
  @XmlElement(name="mainBranch")
  public boolean isMainBranch() {
    return getEntity().isMainBranch();
  }

  /**
   * Returns this branch's starting revision's branch.
   *
   * @return parent branch if exists, null otherwise
   */
  public Branch getParentBranch() {
    if (getStartingRevision() != null) {
      return getStartingRevision().getBranch();
    }

    return null;
  }

  /**
   * Returns the depth of the relation tree of this branch. In the relation tree branch B is at depth d if its parent
   * branch has a depth of d - 1. A branch without a starting revision has a depth of 1.
   *
   * @return the relation tree depth of this branch
   */
  public int getDepth() {
    // Computed once per instance and never recomputed, so later changes to the starting revision
    // chain are not reflected. The volatile field makes the cached value visible to other threads;
    // concurrent first calls may each walk the chain and store the same result.
    if (depth < 0) {
      int calculatedDepth = 1;
      Branch parentBranch = this;
      // Main, with no starting revision, has depth 1, a branch started from a Main revision has
      // depth 2, and a branch started from that one has depth 3. Every starting revision in the
      // chain must have a branch, or the walk fails with a NullPointerException.
      while (parentBranch.getStartingRevision() != null) {
        calculatedDepth += 1;
        parentBranch = parentBranch.getStartingRevision().getBranch();
      }
      depth = calculatedDepth;
    }

    return depth;
  }

  @Override
  public Set<DomainObject> getCompositionParents() {
    return Collections.emptySet();
  }

  @Override
  public Set<DomainObject> getCompositionChildren() {
    return Collections.emptySet();
  }

  @Override
  public Class<?extends InventoryEntity> getEntityClass() {
    // Fails until setEntityClass has supplied a class.
    if (ENTITY_CLASS == null) {
      throw new IllegalStateException(MessageFormat.format("{0} class not initialized with entity class", getClass().getName()));
    }
    return ENTITY_CLASS;
  }

  @Override
  @FlexProperty
  public ClassMetaData getClassMetaData() {
    return Branch.CLASS_METADATA;
  }

  @Override
  public String toString() {
    // The entity check keeps getName from running on a branch without an entity.
    return "Branch [" + (getEntity() != null ? this.getName() : null) + "]";
  }

  /**
   * Sets the entity class which handles data access
   * @param entityClass the entity class
   */
  public static void setEntityClass(Class<?extends InventoryEntity> entityClass) {
    // Before the first set, any value including null is accepted. After that, only a class with
    // the same name passes, even if it is a different Class object; null or another class throws.
    if (ENTITY_CLASS != null &&
        (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
      throw new IllegalStateException(MessageFormat.format("{0} class already initialized",
          ENTITY_CLASS.getName()));
    }
    ENTITY_CLASS = entityClass;
  }

  @Override
  public void setQueryContext(DomainManager domainManager) {
    // A null manager is ignored, leaving the querying branch unchanged.
    if (domainManager != null) {
      domainManager.setQueryingBranch(this);
    }
  }


  @Override
  @FlexTransient
  public String getUOR() throws UniqueKeyException {
    // Without a name there is no unique key to reference.
    if (getName() == null) {
      throw new UniqueKeyException("Cannot generate unique object reference. Name is null");
    }

    return "cose://" + getClass().getName() + "?name=" + encodeUORParam(getName());
  }

}
